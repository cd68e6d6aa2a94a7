package app.audio3

import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi

/** Re-reports the audio route whenever the system audio mode changes (Android 12+). */
@RequiresApi(Build.VERSION_CODES.S)
class ModeChangedListener(private val manager: AudioRouteManager) : AudioManager.OnModeChangedListener {
    override fun onModeChanged(mode: Int) {
        manager.recordEventTime("modeChanged mode=$mode")
        manager.emit("modeChanged", null)
    }
}
