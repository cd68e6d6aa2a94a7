package app.media3

import io.flutter.plugin.common.MethodChannel

/**
 * Replies when there is nothing to extract from: one entry per requested time, false for kind 1
 * (frames to textures, like a failed capture) and null for kind 0 (frame bytes, like a failed
 * extraction).
 */
class NoMediaResultTask(
    private val result: MethodChannel.Result,
    private val times: List<Number>,
    private val kind: Int,
) : Runnable {
    override fun run() {
        result.success(ArrayList<Any?>(times.map { if (kind == 1) false else null }))
    }
}
