package androidx.camera.video.internal.audio

import app.audio3.AudioRouteManager

/**
 * Delayed debug follow-up of AudioRouteManager.emit: when no later emit has bumped the
 * generation, the route diagnostics are taken again [delayMs] after the emit tagged [tag].
 */
class f_2(
    private val manager: AudioRouteManager,
    private val generation: Int,
    val delayMs: Long,
    val tag: String,
) : Runnable {
    override fun run() {
        if (manager.generation != generation) return
        manager.logDiagnostics()
    }
}
