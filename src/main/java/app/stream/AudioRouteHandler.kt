package app.stream

import androidx.media3.exoplayer.audio.AudioCapabilities

/**
 * Stand-in: media3 AudioCapabilitiesReceiver's private state for its HDMI plug receiver
 * (SystemBroadcastReceiver kind 2): the attributes and routed device it computes for, and the
 * listener told when the capabilities change.
 */
class AudioRouteHandler(private val listener: (AudioCapabilities) -> Unit) {
    @JvmField var routeConfig: Any? = null
    @JvmField var routedDevice: Any? = null
    private var capabilities: AudioCapabilities? = null

    fun onAudioRouteChanged(newCapabilities: AudioCapabilities) {
        if (newCapabilities != capabilities) {
            capabilities = newCapabilities
            listener(newCapabilities)
        }
    }
}
