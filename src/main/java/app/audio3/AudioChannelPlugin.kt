package app.audio3

/**
 * The stream the volume keys adjust while set (AudioManager.STREAM_*); null leaves the keys to the
 * system.
 */
object AudioChannelPlugin {
    @JvmField
    @Volatile
    var volumeStream: Int? = null
}
