// Stand-in for the fused location client of the geolocator plugin (geolocator_android), a Flutter plugin that no registry serves.
package helpers

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * Checks location settings and requests position updates. activityRequestCode is the request
 * code used when a settings resolution is started for result; locationRequest is the request
 * of the current position stream. Updates come from the platform location manager here, since
 * the fused provider of Play services location is not on the class path.
 */
class LocationSettingsHelper(
    private val context: Context,
    @JvmField val activityRequestCode: Int,
    private val listener: LocationListener
) {
    @JvmField var locationRequest: Any? = null

    /** Starts position updates for the request (a minimum interval in milliseconds, or none). */
    @SuppressLint("MissingPermission")
    fun requestUpdates(request: Any?) {
        locationRequest = request
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val intervalMs = (request as? Number)?.toLong() ?: 0L
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0f, listener, Looper.getMainLooper())
    }
}
