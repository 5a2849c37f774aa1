/*
 * Drives MainActivity's Compose dashboard on a landscape screen by ingesting DashState samples
 * built from readings lines, then checks the texts and nodes shown. It covers the waiting state, a
 * full ride sample, trip reset, the battery cells page and its notices. show ingests one sample
 * and waits for Compose to go idle, so each assertion sees the screen after that sample.
 */
package nl.bradetec.birodash.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import nl.bradetec.birodash.FreshStart
import nl.bradetec.birodash.MainActivity
import nl.bradetec.birodash.ingestAfter
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.data.Prefs
import nl.bradetec.birodash.sample
import nl.bradetec.birodash.stubs.SCREEN
import nl.bradetec.birodash.stubs.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class DashboardTest {
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Sets every reading the dashboard shows; tests change single fields with replace, so each
     * name=value must stay unique in this string.
     */
    private val ride = "socValid=1 socPct=76 packVolts=52.3 kmhX10=253 direction=1 battA=-40 motorA=55 " +
        "kolRpmRaw=-312 socFullV=50.4 socEmptyCellV=3.0 packAh=100 totalKm=1234.5 relayMode=2 relayClosed=1 " +
        "packTempC=24 activeTrips=8 cellsMv=3710,3712,3711,3709,3713,3710,3712,3711,3710,3709,3712,3740"

    private fun show(readings: String) {
        DashState.ingest(sample(readings))
        app.waitForIdle()
    }

    @Test fun startShowsTheWaitingDashboard() {
        assertTrue(Prefs.isReady())
        val texts = screenTexts(app)
        // All of these must show before any ECU sample has arrived.
        for (t in listOf("Waiting for Biro ECU…", "avg 14.3 km/kWh (learned)", "0.00", "limit 45 km/h", "OK")) {
            assertTrue(t, t in texts)
        }
    }

    @Test fun showsASamplesValues() {
        show(ride)
        val texts = screenTexts(app)
        // SoC and volts, speed, gear, range (76 % of 4.32 kWh at 14.29 km/kWh), wheel RPM, currents,
        // cell delta, odometer, relay and the first trip name.
        for (t in listOf("76%", "52.3V", "25", "FWD", "46", "312", "forward", "-40", "draw →", "55",
                "24", "31", "1234.5", "CLOSED", "8", "OVERTEMP")) {
            // kmhX10=253 is 25.3 km/h, shown as 25; 31 is the cell spread, 3740 − 3709 mV;
            // kolRpmRaw=-312 shows as 312 without its sign.
            assertTrue("$t in $texts", t in texts)
        }
        app.onNodeWithContentDescription("Battery 76% 52.3V").assertIsDisplayed()
        assertFalse("REVERSE" in texts)

        show(ride.replace("direction=1", "direction=2"))
        app.onNodeWithText("REVERSE").assertIsDisplayed()
        app.onNodeWithText("REV").assertIsDisplayed()
    }

    @Test fun tripResetFromTheBottomStrip() {
        show(ride)
        // 25.3 km/h for 2 s is 25.3 × 2 / 3600 ≈ 0.014 km, which the trip shows as 0.01.
        ingestAfter(2000, ride)   // 25.3 km/h for 2 s
        app.onNodeWithText("0.01").assertIsDisplayed()
        app.onNodeWithContentDescription("Reset trip").performClick()
        app.onNodeWithText("0.00").assertIsDisplayed()
        assertEquals(0f, DashState.tripKm.value)
    }

    @Test fun batteryTapOpensCellsAndBackReturns() {
        show(ride)
        // TAP opens the cells page, where C12 is the twelfth cell and 3.740 its 3740 mV in volts.
        app.onNodeWithText("TAP").performClick()
        app.onNodeWithText("C12").assertIsDisplayed()
        app.onNodeWithText("3.740").assertIsDisplayed()
        // System back must close the cells page without finishing the activity, and the ‹ button
        // below must do the same.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithText("TAP").assertIsDisplayed()
        assertFalse(app.activity.isFinishing)

        app.onNodeWithText("TAP").performClick()
        app.onNodeWithText("‹").performClick()
        app.onNodeWithText("TAP").assertIsDisplayed()
    }

    @Test fun cellsNotices() {
        // The cells page opens before any sample and stays open while each sample below replaces
        // the last.
        app.onNodeWithText("TAP").performClick()
        val cells = "cellsMv=3710,3712,3711,3709,3713,3710,3712,3711,3710,3709,3712"
        // Eleven fixed cells plus a twelfth at 400 or 0 mV, only six cells, or twelve good cells
        // with differing activeTrips, each mapped to the notice it must show.
        val notices = mapOf(
            "$cells,400 activeTrips=1" to "1 cell not reporting — call Norvane",
            "$cells,0 activeTrips=1" to "1 cell not reporting — call Norvane",
            "cellsMv=3710,3712,3711,3709,3713,3710 activeTrips=1" to "A battery module is not reporting — do not drive, call Norvane",
            "$cells,3740 activeTrips=5" to "Battery is full — ride free",
            "$cells,3740 activeTrips=9" to "Battery too hot — let it cool before charging",
            "$cells,3740 activeTrips=2" to "Battery very low — charge now",
        )
        for ((readings, notice) in notices) {
            show(readings)
            app.onNodeWithText(notice).assertIsDisplayed()
        }
    }
}
