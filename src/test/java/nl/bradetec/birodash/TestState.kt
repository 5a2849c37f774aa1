package nl.bradetec.birodash

import kotlinx.coroutines.flow.MutableStateFlow
import nl.bradetec.birodash.data.DashState
import nl.bradetec.birodash.data.EcuFrame
import nl.bradetec.birodash.data.Prefs
import nl.bradetec.birodash.stubs.FrameBuilder
import org.junit.rules.ExternalResource

/** A sample as the app gets it: readings -> the ECU stand-in's frame -> EcuFrame.parse. */
fun sample(readings: String): EcuFrame.Sample =
    EcuFrame.parse(FrameBuilder.build(FrameBuilder.readings(readings)))!!

/** Ingests a sample ms after the previous one: DashState times samples by the wall clock. */
fun ingestAfter(ms: Long, readings: String) {
    val tick = DashState::class.java.getDeclaredField("lastTripTickMs").apply { isAccessible = true }
    if (tick.getLong(null) != 0L) tick.setLong(null, System.currentTimeMillis() - ms)
    DashState.ingest(sample(readings))
}

/**
 * Puts the process-wide objects back as a new process has them (a restart): Robolectric keeps
 * them between tests, while it gives each test fresh stored preferences.
 */
fun restart() {
    reset(DashState, "learnPrefs" to null, "_learnedKmPerKwh" to 14.29f, "_ecu" to null,
        "_ecuStatus" to "Waiting for Biro ECU…", "_tripKm" to 0f, "lastTripTickMs" to 0L,
        "_speedKmh" to 0f, "_gpsAccuracyM" to null, "_gpsHasFix" to false, "_lat" to null, "_lng" to null)
    reset(Prefs, "sp" to null, "_tracking" to false, "_carName" to "", "_transport" to Prefs.Transport.USB,
        "_bleMac" to null, "_bleName" to null)
}

@Suppress("UNCHECKED_CAST")
private fun reset(obj: Any, vararg values: Pair<String, Any?>) {
    for ((name, value) in values) {
        val f = obj.javaClass.getDeclaredField(name).apply { isAccessible = true }
        val flow = f.get(obj)
        if (flow is MutableStateFlow<*>) (flow as MutableStateFlow<Any?>).value = value else f.set(obj, value)
    }
}

/** Rule that restarts before the app is launched (order it before the Compose rule). */
class FreshStart : ExternalResource() {
    override fun before() = restart()
}
