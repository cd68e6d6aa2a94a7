// Stand-in for the error callback of the geolocator plugin's location client (geolocator_android), a Flutter plugin that no registry serves.
package errorhandling

/** Receives the error code of a failed location request; 3 means location services are disabled. */
fun interface ErrorCallback {
    fun onError(code: Int)
}
