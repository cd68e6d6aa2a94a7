/*
 * Detaches or reattaches a local preview target; the engine's localRenderer field records which
 * target is attached. Mode 0 can be started from any thread: it posts itself to the main looper
 * and clears localRenderer only when the given target is still the attached one. Mode 1 turns
 * mirroring on and attaches the target with the engine's current render options.
 */
package app.rtc4

import android.os.Looper
import org.webrtc.VideoSink
import render.RtcTarget
import capture.ConnectionState

/**
 * 本地预览目标的任务，按 `mode` 区分：
 * 0 在主线程上把 `target` 的 sink 从本地视频轨道和群组推流客户端上移除，
 * 1 打开 `target` 的镜像并重新绑定本地预览。
 */
class SinkRemovalTask : Runnable {
    private val mode: Int
    private val engine: RtcCallCore
    private val target: RtcTarget

    /**
     * The parameter order chooses the mode: engine first gives mode 0, target first gives mode 1.
     */
    constructor(engine: RtcCallCore, target: RtcTarget) {
        mode = 0
        this.engine = engine
        this.target = target
    }

    constructor(target: RtcTarget, engine: RtcCallCore) {
        mode = 1
        this.target = target
        this.engine = engine
    }

    override fun run() {
        when (mode) {
            0 -> {
                // In P2P mode nothing is removed unless the connection is OPEN.
                if (engine.isP2pMode() && engine.connection().state != ConnectionState.OPEN) {
                    return
                }
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // A fresh mode 0 task is posted, so every check, including the P2P state test,
                    // runs again on the main thread.
                    engine.mainHandler.post(SinkRemovalTask(engine, target))
                    return
                }
                if (engine.localRenderer === target) {
                    // runCatching swallows any exception from removeSink, so the group client
                    // cleanup and the reset of localRenderer still happen.
                    runCatching {
                        engine.videoTrack?.removeSink(target.sink())
                    }
                    if (engine.isGroupMode()) {
                        engine.groupSession?.whipClient?.let { client ->
                            val sink: VideoSink = target.sink()
                            client.localPreviewSinks.remove(sink)
                            client.attachedSinks.remove(sink)
                            client.pendingSinks.remove(sink)
                            client.sinkVersion.incrementAndGet()
                            // The track removal runs under the client's videoTrackLock after the
                            // sink has left all three collections and sinkVersion has been
                            // incremented.
                            synchronized(client.videoTrackLock) {
                                try {
                                    client.localVideoTrack?.removeSink(sink)
                                } catch (e: Exception) {
                                    // 轨道已释放时移除失败，忽略
                                }
                            }
                        }
                    }
                    // localRenderer is cleared only when the target matched, so removing a stale
                    // target leaves a newer renderer attached.
                    engine.localRenderer = null
                }
            }

            else -> {
                // Mirroring is forced on before attaching, whatever the current render options
                // say.
                target.setMirror(true)
                engine.attachLocalRenderer(target, engine.currentRenderOptions())
            }
        }
    }
}
