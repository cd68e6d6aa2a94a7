package timesync

import androidx.media3.exoplayer.util.SntpClient

/** The server time offset, as media3's SntpClient gives it once it has initialized. */
object ServerTimeSync {
    @JvmField
    val LOCK = Any()

    val initialized: Boolean
        get() = SntpClient.isInitialized()

    val realtimeOffsetMs: Long
        get() = SntpClient.getElapsedRealtimeOffsetMs()
}
