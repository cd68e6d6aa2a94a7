package playback

/**
 * Holder of an audio player, read by DeferredAction kind 8 to report playback progress: the
 * player's engine gives the position and duration, its callback receives progress, log lines and
 * events.
 */
abstract class PlayerHolder {
    abstract val player: Player

    abstract class Player {
        /** Null while no playback engine is set up. */
        abstract val engine: Engine?
        abstract val callback: Callback

        abstract fun stopPlayer()
    }

    interface Engine {
        fun getCurrentPosition(): Long

        fun getDuration(): Long
    }

    interface Callback {
        fun updateProgress(position: Long, duration: Long)

        fun log(level: Int, message: String)

        fun reportEvent(event: String, success: Boolean, value: Boolean)
    }
}
