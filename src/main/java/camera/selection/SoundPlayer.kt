package camera.selection

import android.media.AudioAttributes
import android.media.SoundPool
import com.dorbevex.im.im_app.push.call.SoundLoadListener
import java.io.File

/**
 * Plays the camera's action sounds (the shutter click) from the system's UI sound files. A sound
 * is loaded on its first play and played as soon as it is loaded (SoundLoadListener reports the
 * load and calls [onSampleLoaded]); later plays start at once.
 */
class SoundPlayer {

    @JvmField
    val samples: List<SoundSample> = listOf(SoundSample(SHUTTER, findSoundFile("camera_click.ogg")))

    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
        .also { it.setOnLoadCompleteListener(SoundLoadListener(this, 2)) }

    /** Listeners waiting for a sample whose play was requested before it finished loading. */
    private val pendingListeners = HashMap<SoundSample, Runnable>()

    /**
     * Plays [sound] (e.g. [SHUTTER]); [onPlayed], when given, runs once the sound has been started.
     */
    fun play(sound: Int, onPlayed: Runnable?) {
        val sample = samples.firstOrNull { it.name == sound }
            ?: throw IllegalArgumentException("Unknown sound: $sound")
        var playNow = false
        synchronized(sample) {
            when (sample.state) {
                0 -> {
                    sample.soundId = soundPool.load(sample.source, 1)
                    // A failed load leaves the sample unloaded, so the next play tries again.
                    if (sample.soundId > 0) sample.state = 2
                }
                1 -> sample.state = 2
                3 -> playNow = true
            }
            if (!playNow && sample.state == 2 && onPlayed != null) {
                synchronized(pendingListeners) { pendingListeners[sample] = onPlayed }
            }
        }
        if (playNow) {
            soundPool.play(sample.soundId, 1.0f, 1.0f, 0, 0, 1.0f)
            onPlayed?.run()
        }
    }

    /** Called when a sample whose play was requested has finished loading: plays it. */
    fun onSampleLoaded(sample: SoundSample) {
        soundPool.play(sample.soundId, 1.0f, 1.0f, 0, 0, 1.0f)
        synchronized(pendingListeners) { pendingListeners.remove(sample) }?.run()
    }

    /** Frees the loaded sounds; the player must not be used afterwards. */
    fun release() {
        soundPool.release()
    }

    companion object {
        /** The shutter click. */
        const val SHUTTER = 0

        private val SOUND_DIRS = arrayOf("/product/media/audio/ui/", "/system/media/audio/ui/")

        private fun findSoundFile(fileName: String): String =
            SOUND_DIRS.map { it + fileName }.firstOrNull { File(it).isFile } ?: (SOUND_DIRS[1] + fileName)
    }
}
