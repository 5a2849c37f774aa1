// Stand-in: the ECU's end of the app's USB connection, in Robolectric's USB shadows. Robolectric's
// own UsbDeviceConnection shadow takes every bulkTransfer as outgoing data; this one hands a bulk IN
// read the bytes that the stand-in ECU (StandInEcu) sends, and fails it once the ECU is unplugged
// or the app closes the connection. Registered for all tests in robolectric.properties.
package nl.bradetec.birodash.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class EcuUsbConnection : ShadowUsbDeviceConnection() {
    private val incoming = LinkedBlockingDeque<ByteArray>()
    private val gone = ByteArray(0)

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        claimed = this
        return super.claimInterface(intf, force)
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout)
        val chunk = (if (timeout > 0) incoming.pollFirst(timeout.toLong(), TimeUnit.MILLISECONDS) else incoming.takeFirst())
            ?: return -1
        if (chunk === gone) {
            incoming.putFirst(chunk)
            return -1
        }
        val n = minOf(length, chunk.size)
        chunk.copyInto(buffer, 0, 0, n)
        if (n < chunk.size) incoming.putFirst(chunk.copyOfRange(n, chunk.size))
        return n
    }

    @Implementation
    protected fun close() = unplug()

    /** The ECU writes: the bytes wait for the app's next bulk IN reads. */
    fun send(bytes: ByteArray) = incoming.putLast(bytes)

    fun unplug() = incoming.putLast(gone)

    fun drained() = incoming.isEmpty() || incoming.peekFirst() === gone

    companion object {
        /** The connection on which the app last claimed the ECU's interface. */
        @Volatile var claimed: EcuUsbConnection? = null
    }
}
