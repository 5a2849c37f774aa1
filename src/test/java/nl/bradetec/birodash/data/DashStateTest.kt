/*
 * Tests DashState's trip integration and efficiency learning under Robolectric. Each test restarts
 * the process-wide objects and initialises learning against fresh preferences. Sample timing goes
 * through ingestAfter, which backdates the wall-clock tick. learnFromSample is called directly
 * where only learning is under test, and ingest where the full path is.
 */
package nl.bradetec.birodash.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import nl.bradetec.birodash.ingestAfter
import nl.bradetec.birodash.restart
import nl.bradetec.birodash.sample
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashStateTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val learnStore get() = ctx.getSharedPreferences("birodash_learn", Context.MODE_PRIVATE)

    /**
     * Robolectric keeps the singletons between tests, so restart comes first. initLearning then
     * reads the fresh learning store.
     */
    @Before fun start() {
        restart()
        DashState.initLearning(ctx)
    }

    private fun after(ms: Long, readings: String) = ingestAfter(ms, readings)

    @Test fun tripIntegratesEcuSpeedAndResets() {
        // The first sample only sets the time base, so nothing is added yet.
        DashState.ingest(sample("kmhX10=360"))
        assertEquals(0f, DashState.tripKm.value)
        after(1000, "kmhX10=360")
        // 36 km/h for one second is 36 / 3600 = 0.01 km.
        assertEquals(0.01f, DashState.tripKm.value, 2e-4f)
        // A gap over 5 s, a standstill and an absurd speed add nothing.
        after(5001, "kmhX10=360")
        after(1000, "kmhX10=5")
        after(1000, "kmhX10=1200")
        assertEquals(0.01f, DashState.tripKm.value, 2e-4f)

        // Reset zeroes the trip and also drops the time base, as the next step shows.
        DashState.resetTrip()
        assertEquals(0f, DashState.tripKm.value)
        // The first sample after a reset only sets the base.
        after(1000, "kmhX10=360")
        assertEquals(0f, DashState.tripKm.value)
        // 72 km/h for half a second is again 0.01 km.
        after(500, "kmhX10=720")
        assertEquals(0.01f, DashState.tripKm.value, 2e-4f)
    }

    @Test fun learnsOnlyFromRidingDischarge() {
        // Each sample differs from the learning one in a single field: 5 km/h, a 1 A draw, 20 A
        // into the pack, or a 5 V pack. None of them may move the default.
        for (skipped in listOf("kmhX10=50 battA=-60 packVolts=48", "kmhX10=300 battA=-1 packVolts=48",
            "kmhX10=300 battA=20 packVolts=48", "kmhX10=300 battA=-60 packVolts=5")) {
            DashState.learnFromSample(sample(skipped))
        }
        assertEquals(14.29f, DashState.learnedKmPerKwh.value)
        // 60 A at 48 V and 30 km/h is 96 Wh/km, 10.42 km/kWh: 2 % of the way from 14.29.
        DashState.ingest(sample("kmhX10=300 battA=-60 packVolts=48"))
        assertEquals(14.2125f, DashState.learnedKmPerKwh.value, 1e-4f)
        // A candidate beyond 50 km/kWh is clamped there.
        DashState.learnFromSample(sample("kmhX10=300 battA=-2 packVolts=10"))
        assertEquals(14.2125f + 0.02f * (50f - 14.2125f), DashState.learnedKmPerKwh.value, 1e-4f)
    }

    @Test fun learnedValuePersistsAcrossRestart() {
        // One accepted sample moves the value off the default, so a restored value is
        // distinguishable.
        DashState.learnFromSample(sample("kmhX10=300 battA=-60 packVolts=48"))
        val learned = DashState.learnedKmPerKwh.value
        // restart wipes the in-memory value, so the assert can only pass if initLearning reads it
        // back from storage.
        restart()
        DashState.initLearning(ctx)
        assertEquals(learned, DashState.learnedKmPerKwh.value)

        for (bad in listOf(Float.NaN, 60f)) {
            // A stored NaN or 60 km/kWh is rejected on load, and the default 14.29 is used
            // instead.
            learnStore.edit().putFloat("learned_km_per_kwh", bad).commit()
            restart()
            DashState.initLearning(ctx)
            assertEquals(14.29f, DashState.learnedKmPerKwh.value)
        }
    }
}
