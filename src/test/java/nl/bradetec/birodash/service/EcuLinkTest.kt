/*
 * Starts MainActivity from a launcher intent with StandInEcu on USB or BLE and checks what reaches
 * DashState and the battery widget. The cases are USB frames among noise and a spoilt checksum, a
 * transport switch to BLE while the app runs, and GPS fixes. Main-looper work runs only when
 * StandInEcu's play or detach idles it, or when the test idles it directly.
 */
package nl.bradetec.birodash.service

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import nl.bradetec.birodash.FreshStart
import nl.bradetec.birodash.R
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.data.Prefs
import nl.bradetec.birodash.stubs.StandInEcu
import nl.bradetec.birodash.stubs.attachEcu
import nl.bradetec.birodash.stubs.launch
import nl.bradetec.birodash.widget.BatteryWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The ECU link and the GPS feed from the app's start, with the stand-in ECU on the other end.
@RunWith(RobolectricTestRunner::class)
class EcuLinkTest {
    /**
     * Order 0 makes FreshStart the outer rule, so its setup runs before the Compose rule's and its
     * teardown after.
     */
    @get:Rule(order = 0) val fresh = FreshStart()
    // The Compose test rule keeps the dashboard's endless animations from holding the main looper.
    @get:Rule(order = 1) val screen = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun usbFramesThroughNoiseAndABadChecksumReachTheDashAndWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidgets(BatteryWidgetProvider::class.java, R.layout.widget_battery, 1)[0]
        val ecu = attachEcu(Prefs.Transport.USB)
        launch().use {
            assertEquals("USB: ECU connected", DashState.ecuStatus.value)
            // Lines are 30 ms apart; the last frame claims 99 % but has a bad checksum, so the
            // dash and the widget must still hold 72.
            ecu.play(listOf("socValid=1 socPct=70", "noise", "socValid=1 socPct=72 packVolts=47.5",
                "socValid=1 socPct=99 checksum=bad"), 30)
            assertEquals(72, DashState.ecu.value?.socPct)
            assertEquals("72%", widgets.getViewFor(id).findViewById<TextView>(R.id.w_soc)!!.text.toString())

            ecu.detach()
            assertEquals("USB: ECU detached", DashState.ecuStatus.value)
            assertNull(DashState.ecu.value)
        }
    }

    @Test fun transportChangeRestartsTheLinkOverBle() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        launch().use {
            // No USB device is plugged in yet, so the USB link reports no ECU.
            assertEquals("USB: no ECU attached", DashState.ecuStatus.value)
            val ble = StandInEcu(ctx, Prefs.Transport.BLE).apply { attach() }
            Prefs.setTransport(Prefs.Transport.BLE)
            // Runs the main looper's pending work so the transport change reaches the link; the
            // ECU is paired but not bound, hence "no bound device".
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("BLE: no bound device", DashState.ecuStatus.value)
            Prefs.setBleBinding(StandInEcu.MAC, "Biro ECU")
            // play first idles the main looper, letting the link connect and enable notifications,
            // because StandInEcu drops frames sent before that.
            ble.play(listOf("socValid=1 socPct=64 direction=2"), 30)
            assertEquals("BLE: ECU connected", DashState.ecuStatus.value)
            assertEquals(64, DashState.ecu.value?.socPct)
            assertEquals("REV", DashState.ecu.value?.directionText)

            ble.detach()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("BLE: ECU disconnected", DashState.ecuStatus.value)
        }
    }

    @Test fun gpsFixAndLoss() {
        val ecu = attachEcu(Prefs.Transport.USB)
        launch().use {
            // An interval of 0 still idles the main looper once after each line, so the fix is
            // delivered before the assertions.
            ecu.play(listOf("gps lat=52.0907 lng=5.1214 speedKmh=27 accuracyM=4"), 0)
            assertTrue(DashState.gpsHasFix.value)
            // speedKmh=27 is sent as a Location speed of 7.5 m/s, so reading 27 shows the app
            // converting back to km/h.
            assertEquals(27f, DashState.speedKmh.value, 0.01f)
            assertEquals(52.0907, DashState.lat.value!!, 1e-6)
            assertEquals(4f, DashState.gpsAccuracyM.value)
            ecu.play(listOf("gps lost"), 0)
            assertFalse(DashState.gpsHasFix.value)
            assertNull(DashState.lat.value)
        }
    }
}
