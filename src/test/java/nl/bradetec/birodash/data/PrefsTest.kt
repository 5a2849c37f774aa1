/*
 * Checks that Prefs stores transport, BLE binding, car name and tracking in the "birodash" shared
 * preferences and reads them back after restart() and a new init. It also checks that setters
 * called before init are dropped and that an unknown stored transport falls back to USB.
 */
package nl.bradetec.birodash.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import nl.bradetec.birodash.restart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun start() = restart()

    @Test fun settingsSurviveRestart() {
        Prefs.setTransport(Prefs.Transport.BLE)   // before init: ignored
        Prefs.init(ctx)
        // With nothing stored, USB is the default, and the BLE call made before init left no
        // trace.
        assertEquals(Prefs.Transport.USB, Prefs.transport.value)
        Prefs.setTransport(Prefs.Transport.BLE)
        Prefs.setBleBinding("AA:BB:CC:DD:EE:FF", "Biro")
        Prefs.setCarName("Biro 42")
        Prefs.setTracking(true)
        restart()
        Prefs.init(ctx)
        assertEquals(Prefs.Transport.BLE, Prefs.transport.value)
        assertEquals("AA:BB:CC:DD:EE:FF", Prefs.bleBoundMac.value)
        assertEquals("Biro", Prefs.bleBoundName.value)
        assertEquals("Biro 42", Prefs.carName.value)
        assertEquals(true, Prefs.trackingEnabled.value)

        // Null MAC and name clear the binding, so both read back as null after the restart.
        Prefs.setBleBinding(null, null)
        restart()
        // commit writes synchronously, so the value is on disk before init reads it; "CAN" names
        // no Transport, so init must fall back to USB.
        ctx.getSharedPreferences("birodash", Context.MODE_PRIVATE).edit().putString("transport_mode", "CAN").commit()
        Prefs.init(ctx)
        assertNull(Prefs.bleBoundMac.value)
        assertNull(Prefs.bleBoundName.value)
        assertEquals(Prefs.Transport.USB, Prefs.transport.value)
    }
}
