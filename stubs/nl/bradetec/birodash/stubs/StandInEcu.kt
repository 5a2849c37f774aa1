// Stand-in for the vehicle's ECU (a device) and the GPS fixes: plays a readings file into the app
// through Robolectric's USB, Bluetooth and LocationManager shadows. A line of `name=value` readings
// (named like EcuFrame.Sample's fields, see FrameBuilder) is one telemetry frame; `checksum=bad` on
// it spoils the frame's checksum; `noise` sends stray bytes; `gps lat=.. lng=.. speedKmh=..
// accuracyM=..` is a GPS fix and `gps lost` turns the GPS provider off. Over USB the ECU is an
// attached device with a bulk IN endpoint that the app reads (EcuUsbConnection); over BLE it is a
// paired device whose notifying characteristic the app subscribes to.
package nl.bradetec.birodash.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.time.Duration
import java.util.UUID
import nl.bradetec.birodash.data.Prefs
import org.robolectric.Shadows.shadowOf

class StandInEcu(private val ctx: Context, private val transport: Prefs.Transport) {
    private val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
    private val locations = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val bleDevice: BluetoothDevice = adapter.getRemoteDevice(MAC)
    private val data = BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private var gatt: BluetoothGatt? = null
    private val usbDevice: UsbDevice by lazy {
        val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val intf = UsbInterface(0, 0, "ECU data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply { setEndpoints(arrayOf(bulkIn)) }
        val config = UsbConfiguration(1, "ECU", 0, 50).apply { setInterfaces(arrayOf(intf)) }
        val serial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "ECU-0001"
        }
        UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0x0001, 0, 0, 0, "Biro", "ECU", "1.0",
            arrayOf(config), "ECU-0001", false, false, false, false, false).build(serial)
    }

    init {
        EcuUsbConnection.claimed = null
    }

    /** Plugs the ECU in (USB, permission given) or pairs it (BLE); the app then connects to it. */
    fun attach() {
        if (transport == Prefs.Transport.USB) return shadowOf(usb).addOrUpdateUsbDevice(usbDevice, true)
        shadowOf(bleDevice).setName("Biro ECU")
        shadowOf(adapter).setBondedDevices(setOf(bleDevice))
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(data) }
        shadowOf(bleDevice).setGattConnectionInterceptor { g ->
            gatt = g
            shadowOf(g).addDiscoverableService(service)
            shadowOf(g).allowCharacteristicNotification(data)
            // The ECU accepts the connection once connectGatt has returned.
            Handler(Looper.getMainLooper()).post { shadowOf(g).notifyConnection(MAC) }
        }
    }

    /** Unplugs the ECU (USB) or drops the connection (BLE). */
    fun detach() {
        if (transport == Prefs.Transport.BLE) return gatt?.let { shadowOf(it).notifyDisconnection(MAC) } ?: Unit
        shadowOf(usb).removeUsbDevice(usbDevice)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
        EcuUsbConnection.claimed?.unplug()
        idle(20)
    }

    /** Plays a readings file, one line each intervalMs as the ECU sends its frames. */
    fun play(file: File, intervalMs: Long) = play(file.readLines(), intervalMs)

    fun play(lines: List<String>, intervalMs: Long) {
        idle(0)
        for (line in lines.map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }) {
            step(line)
            idle(intervalMs)
        }
    }

    private fun step(line: String) {
        val readings by lazy { FrameBuilder.readings(line.removePrefix("gps ")) }
        when {
            line == "gps lost" -> shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            line.startsWith("gps ") -> {
                shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = readings.getValue("lat").toDouble()
                    longitude = readings.getValue("lng").toDouble()
                    speed = readings.getValue("speedKmh").toFloat() / 3.6f
                    readings["accuracyM"]?.let { accuracy = it.toFloat() }
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
            // Stray bytes, among them a preamble that no frame follows.
            line == "noise" -> send(byteArrayOf(0x13, 0x37) + FrameBuilder.PREAMBLE + byteArrayOf(0x00, 0x7F, 0x55))
            else -> send(FrameBuilder.build(readings - "checksum", badChecksum = readings["checksum"] == "bad"))
        }
    }

    private fun send(bytes: ByteArray) {
        if (transport == Prefs.Transport.USB) {
            val conn = EcuUsbConnection.claimed ?: return   // nobody reads: the bytes are lost
            bytes.asList().chunked(64).forEach { conn.send(it.toByteArray()) }
            val until = System.currentTimeMillis() + 2000
            while (!conn.drained() && System.currentTimeMillis() < until) Thread.sleep(1)
            return
        }
        val g = gatt ?: return
        // Notifications flow only once the app has enabled them on the characteristic.
        if (!shadowOf(g).latestWrittenBytes.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
        bytes.asList().chunked(20).forEach {
            @Suppress("DEPRECATION")
            data.value = it.toByteArray()
            shadowOf(g).gattCallback.onCharacteristicChanged(g, data, it.toByteArray())
        }
    }

    /** Lets the app's main thread run for ms, and at least once; Android's clock keeps pace. */
    private fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        do {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        } while (System.currentTimeMillis() < until)
    }

    companion object {
        const val MAC = "02:EC:00:00:00:01"
        private val SERVICE = UUID.fromString("0000ec00-0000-1000-8000-00805f9b34fb")
        private val DATA = UUID.fromString("0000ec01-0000-1000-8000-00805f9b34fb")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
