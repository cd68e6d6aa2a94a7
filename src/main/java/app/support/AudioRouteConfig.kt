package app.support

import androidx.media3.common.AudioAttributes

/** Stand-in: the audio attributes media3's AudioCapabilitiesReceiver computes capabilities for. */
class AudioRouteConfig(@JvmField val attributes: AudioAttributes)
