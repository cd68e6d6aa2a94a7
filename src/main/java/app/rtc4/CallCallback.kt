/*
 * Dispatches single-argument callbacks for RtcCallCore by a kind code fixed at construction: 0
 * reports a capture cleanup failure, 1 posts a Bluetooth SCO state to the main handler, 2 fans a
 * captured VideoFrame out to texture and CPU observers, 3 tests whether a participant is someone
 * other than the local user, and any other kind forwards a stats snapshot. Each branch casts the
 * argument to the type its kind expects, so a value of another type throws ClassCastException. In
 * the frame branch, a texture conversion made for texture observers is closed only after the CPU
 * stage, if any, has finished, and the I420 handle is released after the CPU observers have had
 * it.
 */
package app.rtc4

import app.rtc3.FrameHandle
import app.rtc3.I420Frame
import app.rtc3.TextureFrameConverter
import app.rtc3.WhipHelper.logInfo
import observer.TextureFrame
import observer.VideoFrameObserver
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import rtc.stats.RtcStatsSnapshot

internal class CallCallback(
    private val owner: RtcCallCore,
    private val kind: Int,
) : (Any?) -> Any? {
    /**
     * Returns Unit for kinds 0, 1 and the default, null for kind 2, and a Boolean for kind 3.
     */
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            // A null value does nothing; a throwable without a message is reported with a fixed
            // fallback text.
            0 -> {
                (value as Throwable?)?.let { thrown ->
                    owner.blockCaptureLifecycle(thrown.message ?: "capture cleanup failed")
                }
                Unit
            }
            1 -> {
                val state = value as Int
                // The state is taken now but committed on the main thread, so the commit runs
                // later, in the order of posting, not inline on the caller's thread.
                owner.mainHandler.post {
                    owner.commitBluetoothScoState(state)
                }
                Unit
            }
            2 -> {
                val frame = value as VideoFrame
                val registry = owner.captureObservers
                // With no observers registered at all, the per-frame filtering and conversion are
                // skipped.
                if (registry.textureObservers.isNotEmpty() || registry.cpuObservers.isNotEmpty()) {
                    // Only observers that override the matching callback take part.
                    val textureObservers = registry.textureObservers.filter {
                        RtcCallCore.isMethodOverridden(
                            it.javaClass,
                            "onTextureFrame",
                            arrayOf<Class<*>>(TextureFrame::class.java),
                        )
                    }
                    val frameObservers = registry.cpuObservers.filter {
                        RtcCallCore.isMethodOverridden(
                            it.javaClass,
                            "onFrame",
                            arrayOf<Class<*>>(FrameHandle::class.java),
                        )
                    }
                    if (textureObservers.isNotEmpty() || frameObservers.isNotEmpty()) {
                        // Both casts give null instead of throwing: a CPU buffer leaves
                        // textureBuffer and impl null, and a texture buffer of another class
                        // leaves only impl null.
                        val textureBuffer = frame.buffer as? VideoFrame.TextureBuffer
                        val impl = textureBuffer as? TextureBufferImpl
                        val hasTextureObservers = textureObservers.isNotEmpty()
                        val width = textureBuffer?.width
                        val height = textureBuffer?.height
                        // Four cases: no texture observers gives null; a non-texture buffer logs
                        // once and gives null; a TextureBufferImpl is converted and passed to the
                        // texture observers; any other texture buffer logs once and gives null. A
                        // CPU-only frame with one texture observer takes the second case, so only
                        // CPU observers see it.
                        val converted = if (!hasTextureObservers) {
                            null
                        } else if (textureBuffer == null) {
                            // The warned flags live on the owner, so each warning appears once per
                            // owner, not once per frame.
                            if (!owner.warnedNonTextureBuffer) {
                                logInfo(
                                    "RtcCallCore",
                                    "Interactive RTC texture processing requires texture-backed frames; current buffer is " +
                                        frame.buffer.javaClass.simpleName + ". Falling back to CPU path."
                                )
                                owner.warnedNonTextureBuffer = true
                            }
                            null
                        } else if (impl != null) {
                            val converter = owner.captureConverter
                                ?: TextureFrameConverter("RtcCallCore-capture").also { owner.captureConverter = it }
                            val result = converter.convert(textureBuffer)
                                .takeUnless { it.release == null && it.transform == null }
                            if (textureObservers.isNotEmpty()) {
                                val rotation = frame.rotation
                                val timestampNs = frame.timestampNs
                                for (observer in textureObservers) {
                                    // A throwing observer is logged and skipped so the remaining
                                    // observers still run.
                                    try {
                                        // Each observer gets its own TextureFrame around the same
                                        // impl, with the impl's size and the frame's rotation and
                                        // timestamp.
                                        observer.onTextureFrame(TextureFrame(impl, impl.width, impl.height, rotation, timestampNs))
                                    } catch (e: Throwable) {
                                        logInfo("RtcCallCore", "Interactive RTC texture observer threw: ${e.message}")
                                    }
                                }
                            }
                            result
                        } else {
                            if (!owner.warnedMissingTextureImpl) {
                                logInfo(
                                    "RtcCallCore",
                                    "Interactive RTC texture processing requires TextureBufferImpl metadata; current buffer is " +
                                        textureBuffer.javaClass.simpleName + ". Falling back to CPU path."
                                )
                                owner.warnedMissingTextureImpl = true
                            }
                            null
                        }
                        if (frameObservers.isNotEmpty()) {
                            // The CPU-stage warning is logged once, and only when the frame
                            // carries a TextureBufferImpl.
                            if (impl != null && !owner.warnedCpuStage) {
                                val processorNames = emptyList<Any>().joinToString()
                                val observerNames = frameObservers.joinToString { it.javaClass.simpleName }
                                logInfo(
                                    "RtcCallCore",
                                    "Interactive RTC capture CPU stage active on texture-backed frames. processor=0[" +
                                        processorNames + "], observers=" + frameObservers.size + "[" + observerNames +
                                        "]. This triggers texture-to-CPU conversion; prefer TEXTURE_2D observers/processors unless CPU access is required."
                                )
                                owner.warnedCpuStage = true
                            }
                            // A failing toI420 becomes null instead of propagating.
                            val i420 = try {
                                frame.buffer.toI420()
                            } catch (e: Throwable) {
                                null
                            }
                            val handle = if (i420 == null) {
                                null
                            } else {
                                FrameHandle(I420Frame(i420), frame.rotation, frame.timestampNs, null)
                            }
                            // Without a CPU handle the CPU observers are skipped, and the texture
                            // conversion is closed here because the early return bypasses the
                            // close below.
                            if (handle == null) {
                                converted?.close()
                                return null
                            }
                            // The finally releases the handle even if something outside the
                            // per-observer catch throws.
                            try {
                                for (observer in frameObservers) {
                                    try {
                                        observer.onFrame(handle)
                                    } catch (e: Throwable) {
                                        logInfo("RtcCallCore", "Interactive RTC frame observer threw: ${e.message}")
                                    }
                                }
                            } finally {
                                handle.release()
                            }
                        }
                        converted?.close()
                    }
                }
                null
            }
            3 -> {
                (value as ParticipantInfo).userId != owner.config.userId
            }
            else -> {
                val stats = value as RtcStatsSnapshot
                // Stats are reported under the local user's id from config.
                owner.onStatsReport(owner.config.userId, stats)
                Unit
            }
        }
    }
}
