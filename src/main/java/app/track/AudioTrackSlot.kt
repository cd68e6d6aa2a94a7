package app.track

import org.webrtc.AudioTrack

/**
 * Holds the call's one local audio track; onAttach applies the enabled flag through the given
 * action when a track is put in the slot. Callers synchronize on the slot.
 */
class AudioTrackSlot(private val enableAction: (AudioTrack, Boolean) -> Unit) {
    var track: AudioTrack? = null

    fun onAttach(track: AudioTrack?, enabled: Boolean) {
        if (track != null) {
            enableAction(track, enabled)
        }
    }
}
