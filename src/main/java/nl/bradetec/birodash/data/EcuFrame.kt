/*
 * EcuFrame decodes a fixed 300-byte telemetry frame into an immutable Sample. parse first calls
 * checksumOk, which rejects a frame with the wrong length or a bad trailing mod-256 checksum; it
 * then reads each field at a fixed offset through a little-endian ByteBuffer, masking unsigned
 * fields wider and scaling fixed-point values to Float. Sample adds derived readings such as cell
 * spread, nominal energy and speed, and the label helpers turn status bytes and trip bits into
 * display text. The object keeps no mutable state, so its functions can be called in any order.
 */
package nl.bradetec.birodash.data

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Main-ECU telemetry frame: 300 bytes, the last byte is a checksum.
 * All multi-byte fields little-endian.
 */
object EcuFrame {
    /**
     * Total length including the checksum byte at index 299; checksumOk and parse accept only
     * frames of exactly this size.
     */
    const val SIZE = 300

    // Header offsets
    private const val OFF_CELLS = 6
    /**
     * Three int16 die temperatures occupy bytes 162 to 167, just before the single-byte status
     * fields starting at 168.
     */
    private const val OFF_TEMPS = 162
    private const val OFF_INSTR = 168
    private const val OFF_BAL = 169
    private const val OFF_SOC_VALID = 170
    private const val OFF_SOC = 173
    private const val OFF_MODMASK = 174
    private const val OFF_MODCOUNT = 175
    private const val OFF_RELAY_MODE = 176
    private const val OFF_RELAY_CONTACTS = 177
    private const val OFF_TRIPS = 178
    private const val OFF_META_TOTAL_KM       = 200
    private const val OFF_META_LAST_SVC_KM    = 204
    private const val OFF_META_LAST_SVC_DT    = 208
    private const val OFF_META_LIFETIME_KWH   = 212
    private const val OFF_META_SOC_FULL_V     = 216
    private const val OFF_META_SOC_EMPTY_CELL_V = 218
    private const val OFF_META_PACK_AH        = 220
    private const val OFF_CAN_TX              = 224
    private const val OFF_CAN_RX              = 228
    private const val OFF_KOL_RPM             = 232
    private const val OFF_KOL_STATE           = 234
    private const val OFF_KOL_DI              = 235
    private const val OFF_KOL_PACK_V          = 240
    private const val OFF_KOL_MOTOR_V         = 242
    private const val OFF_MOTOR_A             = 244
    private const val OFF_BATT_A              = 246
    private const val OFF_DIRECTION           = 253
    private const val OFF_KMH_X10             = 254
    // SDO test result: 00=PENDING 01=OK CHANGED 02=OK IGNORED 03=ABORT,
    // followed by the int16 baseline and readback values.
    private const val OFF_SDO_TEST_RESULT     = 248
    /**
     * The result byte sits at 248, the int16 baseline at 249–250 and the int16 readback at
     * 251–252, so the direction byte at 253 follows directly after them.
     */
    private const val OFF_SDO_TEST_BASE       = 249
    private const val OFF_SDO_TEST_READ       = 251
    /**
     * The pack voltage spans bytes 150–153, after the twelve cell voltages that end at byte 29.
     */
    private const val OFF_PACK_MV = 150       // pack voltage, mV uint32
    /**
     * The two module temperatures span bytes 284–287 and the pack temperature 288–289, all before
     * the checksum byte.
     */
    private const val OFF_MOD_TEMP_C10 = 284  // 2 × int16, tenths of °C
    private const val OFF_PACK_TEMP_C10 = 288
    private const val CELL_COUNT = 12
    /**
     * Temperature fields with raw values at or below this threshold (−290.0 °C in tenths) decode
     * as null rather than as a reading.
     */
    private const val TEMP_INVALID_C10 = -2900
    val PREAMBLE = byteArrayOf(0x55, 0xAA.toByte(), 0xEB.toByte(), 0x90.toByte())

    // Telemetry sample — one ECU telemetry frame.
    data class Sample(
        val cellsMv: IntArray,           // 12 entries, mV
        val packVolts: Float,
        val dieTempsC: List<Float?>,
        val instruments: Int,
        val bleedCount: Int,
        val modTempsC: List<Float?>,     // per-module temps
        val packTempC: Float?,
        val socValid: Boolean,
        val socPct: Int,
        val modMaskAlive: Int,
        val moduleCount: Int,
        val relayMode: Int,
        val relayClosed: Boolean,
        val activeTrips: Int,
        // meta block
        val totalKm: Float,
        val lastSvcKm: Float,
        val lastSvcDt: Int,
        val lifetimeKwh: Float,
        val socFullV: Float,
        val socEmptyCellV: Float,
        val packAh: Float,
        // CAN frame counters
        val canTx: Long,
        val canRx: Long,
        val kolRpmRaw: Int,              // signed int16
        val kolState: Int,
        val kolDi: Int,                  // 16-bit digital input bitfield
        val kolPackV: Float,             // Volts (raw × 0.01)
        val kolMotorV: Float,            // Volts (raw × 0.01)
        val motorA: Int,                 // signed, A
        val battA: Int,                  // signed, A
        // SDO test — see OFF_SDO_TEST_* above.
        val sdoTestResult: Int,
        val sdoTestBaseline: Int,
        val sdoTestReadback: Int,
        // Direction enum: 0=N, 1=FWD, 2=REV. Speed in km/h × 10.
        val direction: Int,
        val kmhX10: Int,
    ) {
        // Cells reading 500 mV or less are left out, and the result is null when no cell is above
        // that; for example, [3300, 0, 3350] gives a minimum of 3300.
        val cellMinMv get() = cellsMv.filter { it > 500 }.minOrNull()
        val cellMaxMv get() = cellsMv.filter { it > 500 }.maxOrNull()
        // Returns null when either bound is null; for example, 3350 − 3300 gives 50 mV.
        val cellDeltaMv get(): Int? {
            val mn = cellMinMv ?: return null
            val mx = cellMaxMv ?: return null
            return mx - mn
        }

        /** Nominal kWh from Ah × mid-range pack voltage. */
        val nominalKwh get(): Float {
            // socFullV is a whole-pack voltage while socEmptyCellV is per cell, hence the scaling
            // by 12; for example, 3.0 V × 12 = 36.0, averaged with 50.4 gives 43.2, and with 100
            // Ah that is 4.32 kWh.
            val emptyPackV = socEmptyCellV * CELL_COUNT
            val avgPackV = (socFullV + emptyPackV) / 2f
            return packAh * avgPackV / 1000f
        }

        /** Speed in km/h, decoded from the integer-tenths field. */
        val speedKmh get(): Float = kmhX10 / 10f

        /** Drive direction label, "N" / "FWD" / "REV". */
        val directionText get(): String = directionLabel(direction)

        // Cells are compared by content, not by array identity.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Sample) return false
            // A data class would compare IntArray by reference by default, so the cells are
            // compared element by element and every other property is checked as well.
            return cellsMv.contentEquals(other.cellsMv) &&
                packVolts == other.packVolts &&
                dieTempsC == other.dieTempsC &&
                modTempsC == other.modTempsC &&
                packTempC == other.packTempC &&
                instruments == other.instruments &&
                bleedCount == other.bleedCount &&
                socValid == other.socValid &&
                socPct == other.socPct &&
                modMaskAlive == other.modMaskAlive &&
                moduleCount == other.moduleCount &&
                relayMode == other.relayMode &&
                relayClosed == other.relayClosed &&
                activeTrips == other.activeTrips &&
                totalKm == other.totalKm &&
                lastSvcKm == other.lastSvcKm &&
                lastSvcDt == other.lastSvcDt &&
                lifetimeKwh == other.lifetimeKwh &&
                socFullV == other.socFullV &&
                socEmptyCellV == other.socEmptyCellV &&
                packAh == other.packAh &&
                canTx == other.canTx &&
                canRx == other.canRx &&
                kolRpmRaw == other.kolRpmRaw &&
                kolState == other.kolState &&
                kolDi == other.kolDi &&
                kolPackV == other.kolPackV &&
                kolMotorV == other.kolMotorV &&
                motorA == other.motorA &&
                battA == other.battA &&
                sdoTestResult == other.sdoTestResult &&
                sdoTestBaseline == other.sdoTestBaseline &&
                sdoTestReadback == other.sdoTestReadback &&
                direction == other.direction &&
                kmhX10 == other.kmhX10
        }

        // Only a subset of properties is hashed; this still agrees with equals, because equal
        // samples have equal values in each of these fields.
        override fun hashCode(): Int {
            var h = cellsMv.contentHashCode()
            h = h * 31 + packVolts.hashCode()
            h = h * 31 + socPct
            h = h * 31 + instruments
            h = h * 31 + activeTrips
            h = h * 31 + kmhX10
            h = h * 31 + direction
            h = h * 31 + kolRpmRaw
            return h
        }
    }

    /** Label for the KOL state byte; unknown values are rendered as hex. */
    fun kolStateName(s: Int): String = when (s) {
        // Any value from 17 to 27 reads as DRIVING; any other value not listed is shown as two hex
        // digits, for example 5 becomes "0x05".
        0x52 -> "STOPPED"
        0x50 -> "BRAKE"
        in 17..27 -> "DRIVING"
        else -> "0x%02X".format(s)
    }

    /** Label for the drive direction byte. */
    fun directionLabel(d: Int): String = when (d) {
        1 -> "FWD"
        2 -> "REV"
        else -> "N"  // unknown bytes also show N
    }

    /** Label for the SDO test result byte. An unrecognised value is
     * rendered as the hex code so it shows up explicitly rather than
     * silently looking like a valid result. */
    fun sdoTestResultLabel(r: Int): String = when (r) {
        0 -> "PENDING"
        1 -> "OK CHANGED"
        2 -> "OK IGNORED"
        3 -> "ABORT"
        else -> "0x%02X".format(r)
    }

    // Trip-flag names, LSB-first.
    fun tripNames(bits: Int): List<String> {
        // Names are added in bit order from 0x01 upward, and bits above 0x20 are ignored; 0 gives
        // an empty list, and 0x05 gives ["CELL OV", "IMBALANCE"].
        val out = mutableListOf<String>()
        if (bits and 0x01 != 0) out.add("CELL OV")
        if (bits and 0x02 != 0) out.add("CELL UV")
        if (bits and 0x04 != 0) out.add("IMBALANCE")
        if (bits and 0x08 != 0) out.add("OVERTEMP")
        if (bits and 0x10 != 0) out.add("MODULE OFFLINE")
        if (bits and 0x20 != 0) out.add("STALE")
        return out
    }

    /** True when the frame has the right size and its last byte matches the checksum. */
    fun checksumOk(frame: ByteArray): Boolean {
        // The length is checked before any indexing, so a short array returns false instead of
        // throwing.
        if (frame.size != SIZE) return false
        var sum = 0
        // Sum everything except checksum byte itself, mod 256.
        for (i in 0 until SIZE - 1) sum = (sum + (frame[i].toInt() and 0xFF)) and 0xFF
        val expected = frame[SIZE - 1].toInt() and 0xFF
        return sum == expected
    }

    /**
     * Returns null when checksumOk fails; after that check the frame is 300 bytes long, so every
     * fixed offset below is within bounds.
     */
    fun parse(frame: ByteArray): Sample? {
        if (!checksumOk(frame)) return null

        // Only absolute get calls are used, so the buffer position never moves and the reads can
        // run in any order.
        val bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)

        // Each cell is an unsigned 16-bit millivolt value at bytes 6 + 2i, so a value of 0xFFFF
        // reads as 65535 rather than −1.
        val cells = IntArray(CELL_COUNT) { bb.getShort(OFF_CELLS + it * 2).toInt() and 0xFFFF }

        val temps: List<Float?> = List(3) { i ->
            val raw = bb.getShort(OFF_TEMPS + i * 2).toInt()
            // A raw value of 0 is treated as no reading; otherwise the value is in tenths, so 253
            // becomes 25.3.
            if (raw == 0) null else raw / 10f
        }
        // The value is masked to an unsigned 32-bit Long before division, so a top bit that is set
        // does not produce a negative voltage.
        val packMvRaw = (bb.getInt(OFF_PACK_MV).toLong() and 0xFFFFFFFFL)
        val packVolts = packMvRaw / 1000f

        val modTemps: List<Float?> = List(2) { i ->
            val raw = bb.getShort(OFF_MOD_TEMP_C10 + i * 2).toInt()
            // Values at or below −2900 become null, while −150 becomes −15.0 °C.
            if (raw <= TEMP_INVALID_C10) null else raw / 10f
        }
        val packTempRaw = bb.getShort(OFF_PACK_TEMP_C10).toInt()
        val packTempC = if (packTempRaw <= TEMP_INVALID_C10) null else packTempRaw / 10f

        val instruments = frame[OFF_INSTR].toInt() and 0xFF
        // The upper two bits of this byte are discarded, so bleedCount is always between 0 and 63.
        val bleedCount = frame[OFF_BAL].toInt() and 0x3F  // low 6 bits only
        val socValid = (frame[OFF_SOC_VALID].toInt() and 0xFF) != 0
        val socPct = frame[OFF_SOC].toInt() and 0xFF
        val modMaskAlive = frame[OFF_MODMASK].toInt() and 0xFF
        val moduleCount = frame[OFF_MODCOUNT].toInt() and 0xFF
        val relayMode = frame[OFF_RELAY_MODE].toInt() and 0xFF
        val relayClosed = (frame[OFF_RELAY_CONTACTS].toInt() and 0xFF) != 0
        val activeTrips = frame[OFF_TRIPS].toInt() and 0xFF

        // The distances are unsigned tenths of a kilometre; for example, 123456 becomes 12345.6.
        val totalKm = (bb.getInt(OFF_META_TOTAL_KM).toLong() and 0xFFFFFFFFL) / 10f
        val lastSvcKm = (bb.getInt(OFF_META_LAST_SVC_KM).toLong() and 0xFFFFFFFFL) / 10f
        // This field is kept as a raw signed Int with no scaling.
        val lastSvcDt = bb.getInt(OFF_META_LAST_SVC_DT)
        // Lifetime energy is stored in hundredths of a kWh.
        val lifetimeKwh = (bb.getInt(OFF_META_LIFETIME_KWH).toLong() and 0xFFFFFFFFL) / 100f
        // The three meta values below use different scales: full-pack volts in hundredths,
        // empty-cell volts in thousandths and capacity in tenths of an Ah.
        val socFullV = (bb.getShort(OFF_META_SOC_FULL_V).toInt() and 0xFFFF) / 100f
        val socEmptyCellV = (bb.getShort(OFF_META_SOC_EMPTY_CELL_V).toInt() and 0xFFFF) / 1000f
        val packAh = (bb.getShort(OFF_META_PACK_AH).toInt() and 0xFFFF) / 10f
        // Forced signed → unsigned Long via the toLong() and 0xFFFFFFFFL idiom
        // to avoid the Int sign extension when values cross 0x80000000.
        val canTx = bb.getInt(OFF_CAN_TX).toLong() and 0xFFFFFFFFL
        val canRx = bb.getInt(OFF_CAN_RX).toLong() and 0xFFFFFFFFL

        // Sign is preserved here, so 0xFF9C reads as −100.
        val kolRpmRaw    = bb.getShort(OFF_KOL_RPM).toInt()    // int16, signed
        val kolState     = frame[OFF_KOL_STATE].toInt() and 0xFF
        val kolDi        = bb.getShort(OFF_KOL_DI).toInt() and 0xFFFF
        // The raw value is unsigned hundredths of a volt; for example, 4830 becomes 48.3 V.
        val kolPackV   = (bb.getShort(OFF_KOL_PACK_V).toInt() and 0xFFFF)  * 0.01f
        val kolMotorV  = (bb.getShort(OFF_KOL_MOTOR_V).toInt() and 0xFFFF) * 0.01f
        val motorA       = bb.getShort(OFF_MOTOR_A).toInt()           // int16_t (signed)
        val battA        = bb.getShort(OFF_BATT_A).toInt()            // int16_t (signed)
        val sdoTestResult   = frame[OFF_SDO_TEST_RESULT].toInt() and 0xFF
        // Both SDO values are read as signed int16, unlike most of the other 16-bit fields.
        val sdoTestBaseline = bb.getShort(OFF_SDO_TEST_BASE).toInt()
        val sdoTestReadback = bb.getShort(OFF_SDO_TEST_READ).toInt()
        // Drive command — direction (0=N, 1=FWD, 2=REV), speed in km/h ×10.
        val direction    = frame[OFF_DIRECTION].toInt() and 0xFF
        // Speed is unsigned tenths, so the field covers 0 to 6553.5 km/h.
        val kmhX10       = bb.getShort(OFF_KMH_X10).toInt() and 0xFFFF

        // The new Sample keeps a reference to the freshly built cells array rather than a copy.
        return Sample(
            cellsMv = cells,
            packVolts = packVolts,
            dieTempsC = temps,
            instruments = instruments,
            bleedCount = bleedCount,
            modTempsC = modTemps,
            packTempC = packTempC,
            socValid = socValid,
            socPct = socPct,
            modMaskAlive = modMaskAlive,
            moduleCount = moduleCount,
            relayMode = relayMode,
            relayClosed = relayClosed,
            activeTrips = activeTrips,
            totalKm = totalKm,
            lastSvcKm = lastSvcKm,
            lastSvcDt = lastSvcDt,
            lifetimeKwh = lifetimeKwh,
            socFullV = socFullV,
            socEmptyCellV = socEmptyCellV,
            packAh = packAh,
            canTx = canTx,
            canRx = canRx,
            kolRpmRaw      = kolRpmRaw,
            kolState       = kolState,
            kolDi          = kolDi,
            kolPackV     = kolPackV,
            kolMotorV    = kolMotorV,
            motorA         = motorA,
            battA          = battA,
            sdoTestResult   = sdoTestResult,
            sdoTestBaseline = sdoTestBaseline,
            sdoTestReadback = sdoTestReadback,
            direction      = direction,
            kmhX10         = kmhX10,
        )
    }
}
