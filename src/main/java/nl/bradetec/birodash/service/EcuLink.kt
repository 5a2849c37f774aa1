/*
 * Connects to the ECU over USB or BLE, as Prefs' transport says. USB reads run on a dedicated
 * thread with a blocking bulk transfer. BLE bytes arrive through GATT notifications. Both feed the
 * current EcuFramer, whose samples are posted to the main looper for DashState and the widget.
 * start and stop are meant to be called as a pair; stop releases whichever side is open, and end
 * adds a cleared ECU state with a reason.
 */
package nl.bradetec.birodash.service

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlin.concurrent.thread
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.data.Prefs
import nl.bradetec.birodash.widget.BatteryWidgetProvider

// The ECU link over the transport that Prefs holds: its bytes go through one EcuFramer into
// DashState and the battery widget; the link state reaches the top bar through DashState.
class EcuLink(private val ctx: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Replaced on every start, so a partial frame from the previous link never joins the next
     * link's bytes.
     */
    private var framer = newFramer()
    private var usbConn: UsbDeviceConnection? = null
    /**
     * The running USB reader thread. Volatile because the reader checks it while the main thread
     * clears or replaces it; a thread that no longer matches stops.
     */
    @Volatile private var reader: Thread? = null
    private var gatt: BluetoothGatt? = null

    /**
     * The USB thread and GATT callbacks call the framer off the main thread, so each sample is
     * posted to the main looper before it touches DashState or the widgets.
     */
    private fun newFramer() = EcuFramer { s ->
        main.post {
            DashState.ingest(s)
            BatteryWidgetProvider.pokeAll(ctx)
        }
    }

    private val usbEvents = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Detach only matters while a connection is open; otherwise the broadcast is ignored.
            if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED && usbConn != null) {
                end("USB: ECU detached")
            } else if (intent.action == ACTION_USB_PERMISSION) {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) openUsb(device)
                else DashState.setEcuStatus("USB: permission denied")
            }
        }
    }

    fun start() {
        framer = newFramer()
        when (Prefs.transport.value) {
            Prefs.Transport.USB -> startUsb()
            Prefs.Transport.BLE -> startBle()
        }
    }

    fun stop() {
        // unregisterReceiver throws when the receiver is not registered, as on the BLE transport
        // or a second stop.
        runCatching { ctx.unregisterReceiver(usbEvents) }
        // Clearing reader first makes the USB thread's loop test fail. Closing the connection then
        // ends its blocking transfer.
        reader = null
        usbConn?.close()
        usbConn = null
        gatt?.close()
        gatt = null
    }

    private fun startUsb() {
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED).apply { addAction(ACTION_USB_PERMISSION) }
        ContextCompat.registerReceiver(ctx, usbEvents, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Takes the first attached USB device. setEcuStatus returns Unit, so it doubles as the
        // early return.
        val device = usb.deviceList.values.firstOrNull() ?: return DashState.setEcuStatus("USB: no ECU attached")
        if (usb.hasPermission(device)) return openUsb(device)
        DashState.setEcuStatus("USB: asking permission")
        val answer = Intent(ACTION_USB_PERMISSION).setPackage(ctx.packageName)
        // FLAG_MUTABLE lets the system add the device and granted extras that usbEvents reads.
        // setPackage keeps the broadcast inside this app.
        usb.requestPermission(device, PendingIntent.getBroadcast(ctx, 0, answer, PendingIntent.FLAG_MUTABLE))
    }

    private fun openUsb(device: UsbDevice) {
        // Picks the first interface that has a bulk IN endpoint and keeps that endpoint with it.
        val (intf, ep) = (0 until device.interfaceCount).map(device::getInterface).firstNotNullOfOrNull { i ->
            (0 until i.endpointCount).map(i::getEndpoint).firstOrNull(::bulkIn)?.let { i to it }
        } ?: return DashState.setEcuStatus("USB: no ECU interface")
        val conn = usb.openDevice(device)
        // force = true lets the claim detach a kernel driver holding the interface.
        if (conn == null || !conn.claimInterface(intf, true)) return DashState.clearEcu("USB: cannot open ECU")
        usbConn = conn
        DashState.setEcuStatus("USB: ECU connected")
        // Captured so this thread keeps feeding its own framer even after a later start swaps in a
        // new one.
        val feed = framer
        thread(start = false, name = "ecu-usb") {
            val me = Thread.currentThread()
            val buf = ByteArray(512)
            while (reader == me) {
                // Timeout 0 blocks until data arrives or the connection closes. n is the byte
                // count, so only the filled part of buf is framed.
                val n = conn.bulkTransfer(ep, buf, buf.size, 0)
                if (n < 0) {
                    // After stop or a restart, reader no longer equals this thread, so a failure
                    // caused by closing does not end a newer link.
                    main.post { if (reader == me) end("USB: read failed") }
                    break
                }
                feed.feed(buf, n)
            }
        }.also { reader = it }.start()
    }

    private fun end(reason: String) {
        stop()
        DashState.clearEcu(reason)
    }

    private fun bulkIn(ep: UsbEndpoint) =
        ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_IN

    @SuppressLint("MissingPermission")   // asked for by MainActivity; refused, connectGatt throws
    private fun startBle() {
        val mac = Prefs.bleBoundMac.value ?: return DashState.setEcuStatus("BLE: no bound device")
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return DashState.setEcuStatus("BLE: no Bluetooth")
        DashState.setEcuStatus("BLE: connecting")
        // autoConnect false makes a direct connection attempt. runCatching turns the
        // SecurityException from a missing connect permission into a status.
        gatt = runCatching { adapter.getRemoteDevice(mac).connectGatt(ctx, false, gattEvents) }
            .getOrElse { return DashState.setEcuStatus("BLE: no Bluetooth permission") }
    }

    @SuppressLint("MissingPermission")
    private val gattEvents = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                DashState.setEcuStatus("BLE: ECU connected")
                // Discovery result arrives in onServicesDiscovered, which enables the
                // notifications.
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Posted because GATT callbacks run off the main thread.
                main.post { DashState.clearEcu("BLE: ECU disconnected") }
            }
        }

        @Suppress("DEPRECATION")   // the descriptor write that every Android version has
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Uses the first notifying characteristic across all services.
            val ch = g.services.flatMap { it.characteristics }
                .firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
                ?: return DashState.setEcuStatus("BLE: ECU sends nothing")
            g.setCharacteristicNotification(ch, true)
            // The Client Characteristic Configuration descriptor must be written before the
            // peripheral sends notifications. Without it, only the local side is enabled.
            val cccd = ch.getDescriptor(CCCD) ?: return
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
        }

        // Android 13 and later pass the value directly; this overload is used there.
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) =
            framer.feed(value)

        // Before Android 13 the value is read from the characteristic itself.
        @Deprecated("Called before Android 13 only")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) = framer.feed(ch.value)
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "nl.bradetec.birodash.USB_PERMISSION"
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
