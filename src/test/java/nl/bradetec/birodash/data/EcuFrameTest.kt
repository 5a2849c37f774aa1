/*
 * Round-trips built frames through EcuFrame.parse. It checks each field's decoding and scaling,
 * the sentinels that become null, dead-cell filtering and derived values. It also checks
 * frame-size and checksum rejection, and the text labels for state, direction, test result and
 * trip bits.
 */
package nl.bradetec.birodash.data

import nl.bradetec.birodash.sample
import nl.bradetec.birodash.stubs.FrameBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EcuFrameTest {
    @Test fun decodesEveryFieldAtItsOffset() {
        // Values sit at range edges: a 65000 mV cell, a 4e9 CAN counter, a 40000 raw speed, a
        // negative raw rpm and currents, and temperatures at the sentinel boundary.
        val s = sample(
            "cellsMv=3701,3702,3703,3704,3705,3706,3707,3708,3709,3710,3711,65000 packVolts=52.34 " +
                "dieTempsC=25.3,0,-12.5 instruments=9 bleedCount=3 socValid=1 socPct=76 modMaskAlive=3 " +
                "moduleCount=2 relayMode=2 relayClosed=1 activeTrips=5 totalKm=12345.6 lastSvcKm=10000.5 " +
                "lastSvcDt=20260801 lifetimeKwh=123.45 socFullV=50.4 socEmptyCellV=3.0 packAh=100.5 " +
                "canTx=4000000000 canRx=77 kolRpmRaw=-312 kolState=82 kolDi=40000 kolPackV=50.4 kolMotorV=48.25 " +
                "motorA=-55 battA=-40 sdoTestResult=1 sdoTestBaseline=-5 sdoTestReadback=300 direction=2 " +
                "kmhX10=40000 modTempsC=-290,-289.9 packTempC=31.5"
        )
        val expected = EcuFrame.Sample(
            cellsMv = intArrayOf(3701, 3702, 3703, 3704, 3705, 3706, 3707, 3708, 3709, 3710, 3711, 65000),
            packVolts = 52.34f, dieTempsC = listOf(25.3f, null, -12.5f), instruments = 9, bleedCount = 3,
            modTempsC = listOf(null, -289.9f), packTempC = 31.5f, socValid = true, socPct = 76,
            modMaskAlive = 3, moduleCount = 2, relayMode = 2, relayClosed = true, activeTrips = 5,
            totalKm = 12345.6f, lastSvcKm = 10000.5f, lastSvcDt = 20260801, lifetimeKwh = 123.45f,
            socFullV = 50.4f, socEmptyCellV = 3.0f, packAh = 100.5f, canTx = 4000000000L, canRx = 77L,
            kolRpmRaw = -312, kolState = 82, kolDi = 40000, kolPackV = 5040 * 0.01f, kolMotorV = 48.25f,
            motorA = -55, battA = -40, sdoTestResult = 1, sdoTestBaseline = -5, sdoTestReadback = 300,
            direction = 2, kmhX10 = 40000,
        )
        assertEquals(expected, s)
        // speedKmh is kmhX10 divided by ten: 40000 gives 4000.
        assertEquals(4000f, s.speedKmh)
        // Direction 2 reads as REV.
        assertEquals("REV", s.directionText)
    }

    @Test fun sentinelsAndDeadCells() {
        // Module -300 is a sentinel, but module 0 is a real 0 °C. Pack -290 and die temperatures
        // of 0 are sentinels.
        val s = sample("cellsMv=3300,3340,400,0 modTempsC=-300,0 packTempC=-290 dieTempsC=0,0,0")
        assertEquals(listOf(null, 0f), s.modTempsC)
        assertNull(s.packTempC)
        assertEquals(listOf(null, null, null), s.dieTempsC)
        // Cells at or below 500 mV are left out of min, max and delta.
        assertEquals(3300, s.cellMinMv)
        // Of 3300, 3340, 400 and 0, only the first two count: 3340 − 3300 = 40.
        assertEquals(40, s.cellDeltaMv)
        // With every cell at or below 500 mV, there is no delta at all.
        assertNull(sample("cellsMv=500,12").cellDeltaMv)
        assertEquals(4.32f, sample("socFullV=50.4 socEmptyCellV=3.0 packAh=100").nominalKwh, 1e-4f)
    }

    @Test fun rejectsWrongSizeAndBadChecksum() {
        // A frame from the builder passes the checksum, so the rejections below come from size and
        // content alone.
        val good = FrameBuilder.build(mapOf("socPct" to "50"))
        assertTrue(EcuFrame.checksumOk(good))
        // Exactly 300 bytes are required; one byte fewer or more is rejected.
        assertNull(EcuFrame.parse(good.copyOf(299)))
        assertNull(EcuFrame.parse(good.copyOf(301)))
        // An empty array fails the checksum instead of throwing.
        assertFalse(EcuFrame.checksumOk(ByteArray(0)))
        assertNull(EcuFrame.parse(FrameBuilder.build(mapOf("socPct" to "50"), badChecksum = true)))
        // The checksum covers every byte before it.
        val spoilt = good.copyOf().also { it[150] = 1 }
        // Changing one byte in the middle is enough to fail the frame.
        assertNull(EcuFrame.parse(spoilt))
    }

    @Test fun labels() {
        // Two state codes have names of their own.
        assertEquals("STOPPED", EcuFrame.kolStateName(0x52))
        assertEquals("BRAKE", EcuFrame.kolStateName(0x50))
        // 17 and 27 are the ends of the DRIVING range; 28, just past it, falls back to hex.
        assertEquals("DRIVING", EcuFrame.kolStateName(17))
        assertEquals("DRIVING", EcuFrame.kolStateName(27))
        assertEquals("0x1C", EcuFrame.kolStateName(28))
        // Unknown direction codes such as 7 read as N.
        assertEquals(listOf("N", "FWD", "REV", "N"), listOf(0, 1, 2, 7).map(EcuFrame::directionLabel))
        // Unknown results are shown as 0x plus two upper-case hex digits.
        assertEquals(listOf("PENDING", "OK CHANGED", "OK IGNORED", "ABORT", "0x09"),
            listOf(0, 1, 2, 3, 9).map(EcuFrame::sdoTestResultLabel))
        // Trip names are bit flags: 0x05 sets bits 0 and 2, which name CELL OV and IMBALANCE.
        assertEquals(listOf("CELL OV", "IMBALANCE"), EcuFrame.tripNames(0x05))
        // With all bits set, only six names come back, so bits past the sixth name nothing.
        assertEquals(listOf("CELL OV", "CELL UV", "IMBALANCE", "OVERTEMP", "MODULE OFFLINE", "STALE"),
            EcuFrame.tripNames(0xFF))
        assertEquals(emptyList<String>(), EcuFrame.tripNames(0))
    }
}
