package nl.bradetec.birodash.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import nl.bradetec.birodash.service.OdometerSync

// Process-wide state. Held in StateFlows so Compose screens can observe
// with `collectAsState()`. Only the learned efficiency is persisted; everything
// else resets when the process dies.
object DashState {
    private const val PREFS_NAME = "birodash_learn"
    private const val K_LEARNED_KM_PER_KWH = "learned_km_per_kwh"
    private const val DEFAULT_KM_PER_KWH = 14.29f
    /**
     * Each accepted sample moves the value 2 % of the way to the candidate: 14.29 toward 20 gives
     * 14.40.
     */
    private const val EMA_ALPHA = 0.02f            // EMA weight of each new sample
    private const val WH_PER_KM_MIN = 20f          // sanity: 1000 / 20 = 50 km/kWh upper bound
    private const val WH_PER_KM_MAX = 200f         // sanity: 1000 / 200 = 5 km/kWh lower bound

    private var learnPrefs: SharedPreferences? = null
    private val _learnedKmPerKwh = MutableStateFlow(DEFAULT_KM_PER_KWH)
    val learnedKmPerKwh: StateFlow<Float> = _learnedKmPerKwh

    private val _ecu = MutableStateFlow<EcuFrame.Sample?>(null)
    val ecu: StateFlow<EcuFrame.Sample?> = _ecu

    private val _ecuAgeMsAt = MutableStateFlow(0L)             // timestamp of most recent ECU frame
    val ecuAgeMsAt: StateFlow<Long> = _ecuAgeMsAt

    private val _ecuStatus = MutableStateFlow("Waiting for Biro ECU…")
    val ecuStatus: StateFlow<String> = _ecuStatus

    // GPS / speedometer — fed via `ingestGps`.
    private val _speedKmh = MutableStateFlow(0f)
    val speedKmh: StateFlow<Float> = _speedKmh

    private val _gpsAccuracyM = MutableStateFlow<Float?>(null)
    val gpsAccuracyM: StateFlow<Float?> = _gpsAccuracyM

    private val _gpsHasFix = MutableStateFlow(false)
    val gpsHasFix: StateFlow<Boolean> = _gpsHasFix

    // Lat/lng from the most recent fix. Null when there is no fix.
    private val _lat = MutableStateFlow<Double?>(null)
    val lat: StateFlow<Double?> = _lat
    private val _lng = MutableStateFlow<Double?>(null)
    val lng: StateFlow<Double?> = _lng

    // Integrated from ECU speed over time.
    private val _tripKm = MutableStateFlow(0f)
    val tripKm: StateFlow<Float> = _tripKm
    @Volatile private var lastTripTickMs = 0L

    @Volatile private var smoothedSpeed = 0f
    @Volatile private var lastFixMs = 0L

    @Synchronized
    fun initLearning(ctx: Context) {
        // Later calls are ignored, so the stored value is loaded only once per process.
        if (learnPrefs != null) return
        learnPrefs = ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { sp ->
            val stored = sp.getFloat(K_LEARNED_KM_PER_KWH, DEFAULT_KM_PER_KWH)
            // A stored value that is NaN or outside 5..50 is replaced by the default, the same
            // bounds learnFromSample clips to.
            _learnedKmPerKwh.value = stored.takeIf { it.isFinite() && it in 5f..50f }
                ?: DEFAULT_KM_PER_KWH
        }
    }

    // Update the learned efficiency EMA from a fresh ECU sample and persist it.
    fun learnFromSample(sample: EcuFrame.Sample) {
        val v = sample.speedKmh
        val i = sample.battA
        if (v <= 5f) return                            // riding-only
        // Currents from -1 A upward are excluded, so idle drain and regeneration never count as
        // riding consumption.
        if (i >= -1) return                            // discharging-only
        val volts = sample.packVolts
        if (volts <= 5f) return
        val packW = -i * volts                         // discharging current is negative
        if (packW <= 0f) return
        val whPerKm = packW / v
        if (!whPerKm.isFinite()) return
        // Example: 60 A at 48 V is 2880 W; at 30 km/h that is 96 Wh/km, giving 10.42 km/kWh.
        // Clamping keeps the candidate within 5..50 km/kWh.
        val candidateKmPerKwh = 1000f / whPerKm.coerceIn(WH_PER_KM_MIN, WH_PER_KM_MAX)
        val current = _learnedKmPerKwh.value.takeIf { it > 0f } ?: DEFAULT_KM_PER_KWH
        val next = current + EMA_ALPHA * (candidateKmPerKwh - current)
        val clipped = next.coerceIn(5f, 50f)
        _learnedKmPerKwh.value = clipped
        // This is written on every accepted sample; apply() saves asynchronously.
        learnPrefs?.edit()?.putFloat(K_LEARNED_KM_PER_KWH, clipped)?.apply()
    }

    fun ingest(sample: EcuFrame.Sample) {
        val now = System.currentTimeMillis()
        _ecu.value = sample
        _ecuAgeMsAt.value = now
        val v = sample.speedKmh
        // Integrate trip km from ECU speed. Skip any sample where the previous tick
        // is missing or the gap is absurd (e.g. the ECU was unplugged for an hour).
        if (lastTripTickMs != 0L && v > 0.5f && v < 120f) {
            val dtMs = now - lastTripTickMs
            // Example: 1000 ms at 36 km/h adds 0.01 km. Gaps over 5 s are dropped rather than
            // bridged.
            if (dtMs in 1..5000L) {
                _tripKm.value = _tripKm.value + (dtMs / 3_600_000f) * v
            }
        }
        // The tick advances even for skipped samples, so the next gap is measured from this one.
        lastTripTickMs = now
        // Piggyback the learning loop on the same incoming sample — it guards
        // itself against implausible readings.
        learnFromSample(sample)
    }

    fun clearEcu(reason: String) {
        // The age timestamp and trip tick are left as they are; a long outage is handled by the 5
        // s gap check.
        _ecu.value = null
        _ecuStatus.value = reason
    }

    fun setEcuStatus(msg: String) { _ecuStatus.value = msg }

    fun ingestGps(lat: Double, lng: Double, speedKmh: Float, accuracyM: Float?) {
        _lat.value = lat
        _lng.value = lng
        _gpsAccuracyM.value = accuracyM
        _gpsHasFix.value = true
        // Drop slower-than-3 km/h readings to 0 to suppress GPS jitter when parked.
        _speedKmh.value = if (speedKmh < 3f) 0f else speedKmh
        // This smooths the raw speed, not the sub-3 km/h zeroed value.
        smoothedSpeed += (speedKmh - smoothedSpeed) * 0.3f
        lastFixMs = System.currentTimeMillis()
    }

    fun gpsLost() {
        _gpsHasFix.value = false
        _speedKmh.value = 0f
        _lat.value = null
        _lng.value = null
        smoothedSpeed = 0f
        lastFixMs = 0L
    }

    // Zero the trip counter and the ECU-speed integrator.
    fun resetTrip() {
        _tripKm.value = 0f
        // With no previous tick, the first sample after a reset only sets the base and adds no
        // distance.
        lastTripTickMs = 0L
        // Let the odometer sync know the trip was reset.
        OdometerSync.onTripReset()
    }
}
