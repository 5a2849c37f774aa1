// Stand-in for the vehicle's ECU (a device): builds the real 300-byte telemetry frame that the ECU
// sends, from readings named like EcuFrame.Sample's fields. The byte layout is written here from
// the frame's description (little-endian fields at fixed offsets, byte 299 = sum of bytes 0..298
// mod 256); the app's EcuFrame.parse is what reads it back.
package nl.bradetec.birodash.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToLong

object FrameBuilder {
    const val SIZE = 300
    val PREAMBLE = byteArrayOf(0x55, 0xAA.toByte(), 0xEB.toByte(), 0x90.toByte())

    private enum class Kind { U8, S16, U16, U32 }
    private class Field(val offset: Int, val kind: Kind, val scale: Double = 1.0, val count: Int = 1)

    // Offset, width and scale of each reading; a list field has `count` entries in a row.
    private val fields = mapOf(
        "cellsMv" to Field(6, Kind.U16, count = 12),
        "packVolts" to Field(150, Kind.U32, 1000.0),
        "dieTempsC" to Field(162, Kind.S16, 10.0, 3),
        "instruments" to Field(168, Kind.U8),
        "bleedCount" to Field(169, Kind.U8),
        "socValid" to Field(170, Kind.U8),
        "socPct" to Field(173, Kind.U8),
        "modMaskAlive" to Field(174, Kind.U8),
        "moduleCount" to Field(175, Kind.U8),
        "relayMode" to Field(176, Kind.U8),
        "relayClosed" to Field(177, Kind.U8),
        "activeTrips" to Field(178, Kind.U8),
        "totalKm" to Field(200, Kind.U32, 10.0),
        "lastSvcKm" to Field(204, Kind.U32, 10.0),
        "lastSvcDt" to Field(208, Kind.U32),
        "lifetimeKwh" to Field(212, Kind.U32, 100.0),
        "socFullV" to Field(216, Kind.U16, 100.0),
        "socEmptyCellV" to Field(218, Kind.U16, 1000.0),
        "packAh" to Field(220, Kind.U16, 10.0),
        "canTx" to Field(224, Kind.U32),
        "canRx" to Field(228, Kind.U32),
        "kolRpmRaw" to Field(232, Kind.S16),
        "kolState" to Field(234, Kind.U8),
        "kolDi" to Field(235, Kind.U16),
        "kolPackV" to Field(240, Kind.U16, 100.0),
        "kolMotorV" to Field(242, Kind.U16, 100.0),
        "motorA" to Field(244, Kind.S16),
        "battA" to Field(246, Kind.S16),
        "sdoTestResult" to Field(248, Kind.U8),
        "sdoTestBaseline" to Field(249, Kind.S16),
        "sdoTestReadback" to Field(251, Kind.S16),
        "direction" to Field(253, Kind.U8),
        "kmhX10" to Field(254, Kind.U16),
        "modTempsC" to Field(284, Kind.S16, 10.0, 2),
        "packTempC" to Field(288, Kind.S16, 10.0),
    )

    /** A frame from `name=value` readings (lists comma-separated); unnamed fields are 0. */
    fun build(readings: Map<String, String>, badChecksum: Boolean = false): ByteArray {
        val bb = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
        bb.put(0, PREAMBLE)
        for ((name, text) in readings) {
            val f = fields[name] ?: throw IllegalArgumentException("no ECU field '$name'")
            val values = text.split(',')
            require(values.size <= f.count) { "'$name' takes at most ${f.count} values" }
            values.forEachIndexed { i, v ->
                val raw = (v.trim().toDouble() * f.scale).roundToLong()
                when (f.kind) {
                    Kind.U8 -> bb.put(f.offset + i, raw.toByte())
                    Kind.S16, Kind.U16 -> bb.putShort(f.offset + i * 2, raw.toInt().toShort())
                    Kind.U32 -> bb.putInt(f.offset + i * 4, raw.toInt())
                }
            }
        }
        val frame = bb.array()
        var sum = 0
        for (i in 0 until SIZE - 1) sum += frame[i].toInt() and 0xFF
        frame[SIZE - 1] = (sum + if (badChecksum) 1 else 0).toByte()
        return frame
    }

    /** Parses one readings line, `name=value name=value …`, into build's map. */
    fun readings(line: String): Map<String, String> =
        line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to v
        }
}
