/*
 * Settings screen drawn from Prefs' state flows. Every tap or keystroke calls a Prefs setter at
 * once; there is no save step. The new value flows back into this screen and into MainActivity's
 * link restart. Bonded Bluetooth devices are read once when the screen enters composition and are
 * listed for binding. Back, by system gesture or header arrow, only calls onClose.
 */
package nl.bradetec.birodash.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.bradetec.birodash.data.Prefs
import nl.bradetec.birodash.ui.theme.accent
import nl.bradetec.birodash.ui.theme.bgDeep
import nl.bradetec.birodash.ui.theme.bgPanel
import nl.bradetec.birodash.ui.theme.ok
import nl.bradetec.birodash.ui.theme.textMain
import nl.bradetec.birodash.ui.theme.textMuted
import nl.bradetec.birodash.ui.theme.warn

// The settings that Prefs holds: transport, the bound BLE device, car name and tracking. Every
// change goes through Prefs' setters, so it persists and the ECU link follows it.
@Composable
fun SettingsScreen(onClose: () -> Unit) {
    // Takes over the system back while settings are open, so back returns to the dash instead of
    // leaving the activity.
    BackHandler(enabled = true) { onClose() }
    // Lifecycle-aware collection stops following the flows while the activity is stopped.
    val transport by Prefs.transport.collectAsStateWithLifecycle()
    val boundMac by Prefs.bleBoundMac.collectAsStateWithLifecycle()
    val boundName by Prefs.bleBoundName.collectAsStateWithLifecycle()
    val carName by Prefs.carName.collectAsStateWithLifecycle()
    val tracking by Prefs.trackingEnabled.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Read once per entry into composition; pairing a device while the screen is open shows up
    // only after leaving and returning.
    val paired = remember { pairedDevices(ctx) }

    Column(Modifier.fillMaxSize().background(bgDeep)) {
        // Header: back to the dash.
        Row(
            Modifier.fillMaxWidth().background(bgPanel).padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) { Text("‹", color = textMuted, fontSize = 20.sp) }
            Text("SETTINGS", color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp))
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Section("TRANSPORT") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    for (t in Prefs.Transport.values()) {
                        // The radio and its label both set the transport, so either is a tap
                        // target.
                        RadioButton(selected = t == transport, onClick = { Prefs.setTransport(t) })
                        Text(t.name, color = if (t == transport) accent else textMain, fontSize = 14.sp,
                            modifier = Modifier.clickable { Prefs.setTransport(t) })
                        Spacer(Modifier.width(24.dp))
                    }
                }
            }
            Section("BLE DEVICE") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (boundMac != null) "Bound: ${boundName ?: "—"} · $boundMac" else "No device bound",
                        color = if (boundMac != null) ok else textMuted, fontSize = 13.sp, modifier = Modifier.weight(1f),
                    )
                    // Unbinding clears address and name together. With BLE chosen, the link then
                    // reports that no device is bound.
                    if (boundMac != null) TextButton(onClick = { Prefs.setBleBinding(null, null) }) { Text("Unbind", color = warn) }
                }
                // Paired devices only; pairing itself is done in Android's Bluetooth settings.
                if (paired.isEmpty()) Text("No paired devices", color = textMuted, fontSize = 12.sp)
                // Tapping a row binds that device. Tapping the bound one again stores the same
                // pair.
                for ((address, name) in paired) {
                    Row(
                        Modifier.fillMaxWidth().clickable { Prefs.setBleBinding(address, name) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Devices without a name show their address; the bound one is highlighted
                        // by comparing addresses.
                        Text(name ?: address, color = if (address == boundMac) accent else textMain, fontSize = 14.sp,
                            modifier = Modifier.weight(1f))
                        Text(address, color = textMuted, fontSize = 11.sp)
                    }
                }
            }
            Section("CAR NAME") {
                // Each keystroke is stored, so the field always shows the persisted name.
                OutlinedTextField(value = carName, onValueChange = { Prefs.setCarName(it) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
            }
            Section("TRACKING") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (tracking) "On" else "Off", color = textMain, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The switch writes through Prefs; the label follows the collected value.
                    Switch(checked = tracking, onCheckedChange = { Prefs.setTracking(it) })
                }
            }
        }
    }
}

/**
 * A rounded panel with a small muted caption above its content, used for each settings group.
 */
@Composable
private fun Section(label: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(bgPanel, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

// The bonded devices as (address, name); none without Bluetooth or its permission.
@SuppressLint("MissingPermission")
private fun pairedDevices(ctx: Context): List<Pair<String, String?>> = runCatching {
    (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bondedDevices.map { it.address to it.name }
}.getOrDefault(emptyList())
