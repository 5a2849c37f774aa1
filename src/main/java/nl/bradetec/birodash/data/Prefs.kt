/*
 * Loads the saved dashboard settings into in-memory flows once, then keeps the two in step: each
 * setter updates its flow first and then queues an asynchronous write to the same preferences
 * file. After init, reads come only from the flows, never from storage. Repeated init calls return
 * early, and init always opens the store through the application context.
 */
package nl.bradetec.birodash.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Small, single-source-of-truth settings store. Each public property is a
// StateFlow so Compose composables can `collectAsState()` and re-render
// automatically when settings change. Writes go through the typed setters;
// there is no public raw-prefs escape hatch.
//
// Setters do nothing until `init(ctx)` has been called.
object Prefs {
    private const val NAME = "birodash"
    private const val K_TRACKING = "tracking_enabled"
    private const val K_CAR_NAME = "car_name"
    private const val K_TRANSPORT = "transport_mode"
    private const val K_BLE_MAC = "ble_bound_mac"
    private const val K_BLE_NAME = "ble_bound_name"

    enum class Transport { USB, BLE }

    private var sp: SharedPreferences? = null

    private val _tracking = MutableStateFlow(false)
    val trackingEnabled: StateFlow<Boolean> = _tracking
    private val _carName = MutableStateFlow("")
    val carName: StateFlow<String> = _carName
    private val _transport = MutableStateFlow(Transport.USB)
    val transport: StateFlow<Transport> = _transport
    private val _bleMac = MutableStateFlow<String?>(null)
    val bleBoundMac: StateFlow<String?> = _bleMac
    private val _bleName = MutableStateFlow<String?>(null)
    val bleBoundName: StateFlow<String?> = _bleName

    /**
     * Synchronized so two concurrent first calls cannot both open the store and reload the flows.
     */
    @Synchronized
    fun init(ctx: Context) {
        if (sp != null) return
        sp = ctx.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE).also { prefs ->
            _tracking.value = prefs.getBoolean(K_TRACKING, false)
            _carName.value = prefs.getString(K_CAR_NAME, "") ?: ""
            // An unknown stored transport name makes valueOf throw; runCatching turns that into
            // USB instead of failing init.
            _transport.value = runCatching {
                Transport.valueOf(prefs.getString(K_TRANSPORT, Transport.USB.name) ?: Transport.USB.name)
            }.getOrDefault(Transport.USB)
            _bleMac.value = prefs.getString(K_BLE_MAC, null)
            _bleName.value = prefs.getString(K_BLE_NAME, null)
        }
    }

    fun isReady(): Boolean = sp != null

    // ---- Setters -------------------------------------------------------------

    fun setTracking(on: Boolean) { if (sp == null) return; _tracking.value = on; sp!!.edit().putBoolean(K_TRACKING, on).apply() }
    fun setCarName(name: String) { if (sp == null) return; _carName.value = name; sp!!.edit().putString(K_CAR_NAME, name).apply() }
    fun setTransport(t: Transport) {
        if (sp == null) return
        // Skips the disk write when the mode is unchanged; the flow itself would already ignore an
        // equal value.
        if (_transport.value == t) return
        _transport.value = t
        sp!!.edit().putString(K_TRANSPORT, t.name).apply()
    }
    fun setBleBinding(mac: String?, name: String?) {
        if (sp == null) return
        _bleMac.value = mac; _bleName.value = name
        // Passing null to putString removes the key, so a cleared binding reads back as null on
        // the next init.
        sp!!.edit().putString(K_BLE_MAC, mac).putString(K_BLE_NAME, name).apply()
    }
}
