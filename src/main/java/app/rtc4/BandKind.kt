package app.rtc4

import android.media.AudioManager
import app.audio3.AudioRouteManager

/** Audio focus listener; kind 3 hands the change to an AudioRouteManager. */
class BandKind(val target: Any, val kind: Int) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        when (kind) {
            3 -> (target as AudioRouteManager).onFocusChange(focusChange)
            else -> throw IllegalStateException("BandKind: unknown kind $kind")
        }
    }
}
