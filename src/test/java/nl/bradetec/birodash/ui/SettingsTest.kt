/*
 * Walks the settings screen from the dashboard's gear as a user would: choosing BLE, binding the
 * paired ECU, entering a car name and toggling tracking. It then checks the values in Prefs and
 * under their keys in the "birodash" shared preferences, that they show again when settings
 * reopen, and that unbinding and back navigation work.
 */
package nl.bradetec.birodash.ui

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import nl.bradetec.birodash.FreshStart
import nl.bradetec.birodash.MainActivity
import nl.bradetec.birodash.data.Prefs
import nl.bradetec.birodash.stubs.SCREEN
import nl.bradetec.birodash.stubs.StandInEcu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class SettingsTest {
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun gearOpensSettingsWhoseChangesPersist() {
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        StandInEcu(ctx, Prefs.Transport.BLE).attach()   // paired in Android's Bluetooth settings
        app.onNodeWithContentDescription("Settings").performClick()
        app.onNodeWithText("BLE").performClick()
        // Tapping the paired device's name binds it; the bound line checked below shows that name
        // and the MAC.
        app.onNodeWithText("Biro ECU").performClick()
        // onNode needs exactly one match, so a second text field or toggle on this screen would
        // break this line and the next.
        app.onNode(hasSetTextAction()).performTextInput("Biro 42")
        app.onNode(isToggleable()).performClick()
        app.onNodeWithText("Bound: Biro ECU · ${StandInEcu.MAC}").assertIsDisplayed()
        assertEquals(Prefs.Transport.BLE, Prefs.transport.value)
        assertEquals(StandInEcu.MAC, Prefs.bleBoundMac.value)
        assertEquals("Biro 42", Prefs.carName.value)
        val stored = ctx.getSharedPreferences("birodash", Context.MODE_PRIVATE)
        assertEquals("BLE", stored.getString("transport_mode", null))
        assertEquals(StandInEcu.MAC, stored.getString("ble_bound_mac", null))
        assertEquals("Biro ECU", stored.getString("ble_bound_name", null))
        assertEquals("Biro 42", stored.getString("car_name", null))
        // The toggle turned tracking on, stored as a boolean under tracking_enabled.
        assertEquals(true, stored.getBoolean("tracking_enabled", false))

        // ‹ leaves settings; TAP showing means the dashboard is back.
        app.onNodeWithText("‹").performClick()
        app.onNodeWithText("TAP").assertIsDisplayed()

        app.onNodeWithContentDescription("Settings").performClick()
        app.onNodeWithText("Biro 42").assertIsDisplayed()
        // Unbinding must clear the MAC both in Prefs and on disk, and the screen then reads "No
        // device bound".
        app.onNodeWithText("Unbind").performClick()
        app.onNodeWithText("No device bound").assertIsDisplayed()
        assertNull(Prefs.bleBoundMac.value)
        assertNull(stored.getString("ble_bound_mac", null))
        // System back from settings returns to the dashboard; the activity must not finish.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithText("TAP").assertIsDisplayed()
        assertFalse(app.activity.isFinishing)
    }
}
