/*
 * Checks DashCompute's range figures against a pack whose nominal energy is 4.32 kWh. Results are
 * whole kilometres, and bad learned efficiencies fall back to 14.29 km/kWh.
 */
package nl.bradetec.birodash.data

import nl.bradetec.birodash.sample
import org.junit.Assert.assertEquals
import org.junit.Test

class DashComputeTest {
    private val pack = "socFullV=50.4 socEmptyCellV=3.0 packAh=100"   // 4.32 kWh

    @Test fun rangeFromSocAndLearnedEfficiency() {
        val s = sample("$pack socValid=1 socPct=80")
        // 4.32 kWh at 80 % is 3.456 kWh; times 14.29 gives 49.4, so 49; times 20 gives 69.1, so
        // 69.
        assertEquals(49, DashCompute.remainingKm(s, 14.29f))
        assertEquals(69, DashCompute.remainingKm(s, 20f))
        // 4.32 × 14.29 = 61.7, and the result is 61, so range is cut down, not rounded.
        assertEquals(61, DashCompute.maxRangeKm(s, 14.29f))
    }

    @Test fun rangeGuards() {
        val s = sample("$pack socValid=1 socPct=80")
        // An unusable learned value falls back to 14.29 km/kWh.
        for (bad in listOf(Float.NaN, 0f, 4.9f, 50.1f)) assertEquals(49, DashCompute.remainingKm(s, bad))
        // An invalid SoC, or a valid SoC of zero, gives no range.
        assertEquals(0, DashCompute.remainingKm(sample("$pack socValid=0 socPct=80"), 20f))
        assertEquals(0, DashCompute.remainingKm(sample("$pack socValid=1 socPct=0"), 20f))
        // A 6000 Ah pack at full SoC and 50 km/kWh gives a far larger figure; the result is held
        // at 999.
        assertEquals(999, DashCompute.remainingKm(sample("socFullV=50.4 socEmptyCellV=3.0 packAh=6000 socValid=1 socPct=100"), 50f))
        // With none of the pack fields set, the result is still 1, not 0.
        assertEquals(1, DashCompute.maxRangeKm(sample("socValid=1 socPct=50"), 20f))
    }
}
