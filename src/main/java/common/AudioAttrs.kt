package common

import androidx.media3.common.AudioAttributes

/** Audio attributes of a playback (media3's AudioAttributes) and their platform form. */
class AudioAttrs(@JvmField val attributes: AudioAttributes) {
    fun platformAttributes(): android.media.AudioAttributes = attributes.audioAttributesV21.audioAttributes
}
