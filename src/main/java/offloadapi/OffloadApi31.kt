package offloadapi

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import offload.OffloadSupport

/**
 * API 31 query: the platform reports no offload, offload, or gapless offload; speed change
 * comes from the variable-rate flag.
 */
@RequiresApi(31)
object OffloadApi31 {
    @JvmStatic
    fun offloadSupport(audioFormat: AudioFormat, audioAttributes: AudioAttributes, variableRateSupported: Boolean): OffloadSupport {
        val playbackOffloadSupport = AudioManager.getPlaybackOffloadSupport(audioFormat, audioAttributes)
        if (playbackOffloadSupport == AudioManager.PLAYBACK_OFFLOAD_NOT_SUPPORTED) {
            return OffloadSupport.UNSUPPORTED
        }
        // Gapless offload is reported only on API 33 and above.
        return OffloadSupport(
            AudioOffloadSupport.Builder()
                .setIsFormatSupported(true)
                .setIsGaplessSupported(
                    Build.VERSION.SDK_INT > 32 &&
                        playbackOffloadSupport == AudioManager.PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED
                )
                .setIsSpeedChangeSupported(variableRateSupported)
                .build()
        )
    }
}
