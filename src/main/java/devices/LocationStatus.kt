/*
 * Reports whether location is on, through LocationManagerCompat.
 */
package devices

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

/** Whether the device's location services are switched on. */
class LocationStatus(private val context: Context) {
    fun isEnabled(): Boolean {
        // With no location service, the answer is false rather than an exception.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }
}
