package app.route

import android.content.Context
import android.media.AudioDeviceInfo
import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.audio.AudioCapabilities

/**
 * The audio output capabilities for [config] on the routed device [deviceInfo]
 * ([app.audio.AudioDeviceDispatcher] mode 1 rebuilds them when devices come or go); [listener]
 * hears each change.
 */
class AudioRouteHandler(
    val context: Context,
    val config: AudioAttributes,
    var deviceInfo: AudioDeviceInfo?,
    private val listener: (AudioCapabilities) -> Unit,
) {
    var route: AudioCapabilities? = null
        private set

    /** Keeps [newRoute] and tells the listener, unless it equals the route already held. */
    fun updateRoute(newRoute: AudioCapabilities) {
        if (newRoute == route) return
        route = newRoute
        listener(newRoute)
    }
}
