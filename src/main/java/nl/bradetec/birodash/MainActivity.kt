/*
 * Starts the dashboard: sets up the stored preferences and learning before anything reads them,
 * builds the ECU link and GPS feed, and asks for missing permissions. Either way the feeds start
 * through startFeeds, which restarts the link each time the transport or bound device changes. The
 * screen switches between dashboard and settings on one saved flag.
 */
package nl.bradetec.birodash

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.data.Prefs
import nl.bradetec.birodash.service.EcuLink
import nl.bradetec.birodash.service.GpsFeed
import nl.bradetec.birodash.ui.DashboardScreen
import nl.bradetec.birodash.ui.SettingsScreen
import nl.bradetec.birodash.ui.theme.BiroTheme

// The app's start: the launcher, the widget's tap and an attached ECU open it.
class MainActivity : ComponentActivity() {
    private lateinit var link: EcuLink
    private lateinit var gps: GpsFeed
    /**
     * Registered as a field because activity-result launchers must exist before the activity
     * starts. The callback ignores the outcome; startFeeds checks location itself, and the BLE
     * path turns a refused permission into a status.
     */
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startFeeds() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        DashState.initLearning(this)
        link = EcuLink(this)
        gps = GpsFeed(this)
        // Location for the GPS speed; Bluetooth connect for the BLE link on Android 12 and later.
        val needed = listOfNotNull(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S })
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isEmpty()) startFeeds() else askPermissions.launch(needed.toTypedArray())
        setContent {
            BiroTheme {
                // rememberSaveable keeps the open screen across a rotation or other recreation.
                var showSettings by rememberSaveable { mutableStateOf(false) }
                if (showSettings) SettingsScreen(onClose = { showSettings = false })
                else DashboardScreen(onOpenSettings = { showSettings = true })
            }
        }
    }

    private fun startFeeds() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) gps.start()
        // The link follows the chosen transport and bound device.
        lifecycleScope.launch {
            // Combining two state flows emits at once on collection, so the link starts
            // immediately and is stopped and restarted on every later change. stop must come first
            // so the old receiver, connection or GATT is released before start opens the new one.
            combine(Prefs.transport, Prefs.bleBoundMac) { t, mac -> t to mac }.collect {
                link.stop()
                link.start()
            }
        }
    }

    /**
     * lifecycleScope has already cancelled the collector here, so nothing restarts the link after
     * these stops.
     */
    override fun onDestroy() {
        link.stop()
        gps.stop()
        super.onDestroy()
    }
}
