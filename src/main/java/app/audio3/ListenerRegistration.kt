package app.audio3

import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi

/** A mode listener added to an AudioManager; close removes it again. */
@RequiresApi(Build.VERSION_CODES.S)
class ListenerRegistration(
    private val audioManager: AudioManager,
    private val listener: AudioManager.OnModeChangedListener,
) : AutoCloseable {
    override fun close() {
        audioManager.removeOnModeChangedListener(listener)
    }
}
