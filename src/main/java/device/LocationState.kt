package device

import android.content.ContentResolver
import android.location.LocationManager

/** Reads the location mode through the resolver and the location manager. */
class LocationState(@JvmField val resolver: ContentResolver, @JvmField val manager: LocationManager)
