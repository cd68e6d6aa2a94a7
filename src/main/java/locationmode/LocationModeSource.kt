package locationmode

import android.content.Context
import devices.LocationStatus

/** Source of location-enabled updates: the context that receives the mode broadcasts, and the status to read. */
class LocationModeSource(@JvmField val context: Context, @JvmField val locationStatus: LocationStatus)
