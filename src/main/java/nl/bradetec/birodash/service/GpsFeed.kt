/*
 * Feeds GPS fixes into DashState as a second speed reading, with position and accuracy. Callbacks
 * arrive on the main looper, and a disabled provider marks the fix as lost.
 */
package nl.bradetec.birodash.service

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import nl.bradetec.birodash.data.DashState

// GPS fixes about once a second into DashState (the dashboard's second speed reading).
class GpsFeed(ctx: Context) : LocationListener {
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")   // started only once location is granted
    fun start() = lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())

    fun stop() = lm.removeUpdates(this)

    /**
     * Location speed is in m/s; times 3.6 gives km/h, so 10 m/s shows as 36 km/h. Accuracy is null
     * when the fix has none.
     */
    override fun onLocationChanged(l: Location) =
        DashState.ingestGps(l.latitude, l.longitude, l.speed * 3.6f, if (l.hasAccuracy()) l.accuracy else null)

    /**
     * Turning GPS off in system settings clears the fix rather than leaving the last speed.
     */
    override fun onProviderDisabled(provider: String) = DashState.gpsLost()
    override fun onProviderEnabled(provider: String) {}
    @Deprecated("Called before Android 10 only")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
