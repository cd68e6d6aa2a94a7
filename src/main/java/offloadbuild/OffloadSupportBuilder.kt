/*
 * Gathers the format and speed-change offload flags in mutable fields and wraps media3's built
 * AudioOffloadSupport in an OffloadSupport; gapless support is never set.
 */
package offloadbuild

import androidx.media3.exoplayer.audio.AudioOffloadSupport
import offload.OffloadSupport

/** Builds an [OffloadSupport] (media3's AudioOffloadSupport.Builder). */
class OffloadSupportBuilder {
    @JvmField
    var formatSupported = false

    @JvmField
    var speedChangeSupported = false

    /**
     * Each call builds a new OffloadSupport from the fields' current values.
     */
    fun build(): OffloadSupport = OffloadSupport(
        AudioOffloadSupport.Builder()
            .setIsFormatSupported(formatSupported)
            .setIsSpeedChangeSupported(speedChangeSupported)
            .build()
    )
}
