package medialog

import androidx.media3.common.util.Log

/** Logs a media renderer's errors through media3's Log. */
object MediaLog {
    private const val TAG = "MediaCodecAudioRenderer"

    @JvmStatic
    fun error(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }
}
