package audiomanagers

import android.content.Context
import android.media.AudioManager
import androidx.media3.common.audio.AudioManagerCompat

/** The audio service of a context, through media3's AudioManagerCompat. */
object AudioManagers {
    @JvmStatic
    fun get(context: Context): AudioManager = AudioManagerCompat.getAudioManager(context)
}
