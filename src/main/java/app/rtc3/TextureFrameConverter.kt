/*
 * Turns WebRTC texture frames into an RGBA 2D texture, passing RGB frames with an identity
 * transform through unchanged and drawing every other frame into an owned framebuffer texture.
 * Counters for passes, conversions and resizes are logged at most every five seconds at the most
 * verbose level. A lock-guarded task list is emptied once by flushPending, and the resulting
 * dispatch runs inline or on a handler. GL work must run on the thread that holds the EGL context,
 * which release also needs.
 */
package app.rtc3

import android.graphics.Matrix
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.webrtc.GlRectDrawer
import org.webrtc.GlTextureFrameBuffer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame.TextureBuffer

internal class TextureFrameConverter(private val tag: String) {
    private val oesDrawer = GlRectDrawer()
    private val rgbDrawer = GlRectDrawer()
    private val frameBuffer = GlTextureFrameBuffer(GLES20.GL_RGBA)
    /**
     * A value of 0 means no framebuffer object exists yet. One is generated on the first drawn
     * conversion and deleted by release.
     */
    private var framebufferId = 0

    private val lock = Any()
    private val pendingTasks = ArrayList<ToggleBase>()
    /**
     * Once set, later flushPending calls release nothing.
     */
    private var flushed = false
    private var rgbPassCount = 0L
    private var convertCount = 0L
    private var resizeCount = 0L
    private val poolCapacity = 3
    /**
     * The start of the current five-second stats window.
     */
    private var lastStatsTime = SystemClock.elapsedRealtime()

    fun logStats(force: Boolean) {
        // Stats are only written at the most verbose log level.
        if (minOf(CONFIGURED_LOG_LEVEL, 5) > 1) return
        val now = SystemClock.elapsedRealtime()
        // Example: with the last log at 10_000 ms and now at 13_000 ms, 3_000 < 5_000, so nothing
        // is logged unless force is set.
        if (!force && now - lastStatsTime < 5_000L) return
        lastStatsTime = now

        val pending: Int
        val inUse: Int
        val create: Long
        val miss: Long
        synchronized(lock) {
            pending = pendingTasks.size
            inUse = pendingTasks.count { false }
            create = 0
            miss = 0
        }
        WhipHelper.logVerbose(
            tag,
            "bridge stats: pass=" + rgbPassCount +
                " std=" + convertCount + " stdResize=" + resizeCount +
                " poolSize=" + pending +
                " peakPool=" + 0 +
                " capacity=" + poolCapacity +
                " inUse=" + inUse +
                " peakInUse=" + 0 +
                " create=" + create +
                " grow=" + 0L +
                " reuseSame=" + 0L +
                " reuseResize=" + 0L +
                " miss=" + miss
        )
    }

    /**
     * Only the first call takes tasks. It enables each disabled task and removes it from the list,
     * and released gets one entry per removed task.
     */
    fun flushPending(handler: Handler?) {
        val released: List<Any?>
        synchronized(lock) {
            if (flushed) {
                released = emptyList()
            } else {
                flushed = true
                val tasks = pendingTasks.filter { !it.enabled }.onEach {
                    it.enabled = true
                }
                pendingTasks.removeAll(tasks.toSet())
                released = tasks.map { null }
            }
        }

        val dispatch = io.sentry.cache.f_2(28, this, released)
        // With no handler, or when already on the handler's looper, the dispatch runs before this
        // method returns. Otherwise it is posted.
        if (handler == null) {
            dispatch.run()
            return
        }
        if (Looper.myLooper() == handler.looper) {
            dispatch.run()
        } else {
            handler.post(dispatch)
        }
    }

    /** Frees the drawers, the texture and the framebuffer object on the current EGL context. */
    fun release() {
        oesDrawer.release()
        rgbDrawer.release()
        frameBuffer.release()
        // The check keeps the default framebuffer 0 from being deleted, and resetting the id lets
        // a later conversion generate a new one.
        if (framebufferId > 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
            framebufferId = 0
        }
    }

    /**
     * A conversion result: [transform] is the RGBA texture (id, width, height) holding the frame
     * and [release] what gives it back, run once by [close]. The converter's own texture needs no
     * release: it stays valid until the next conversion overwrites it.
     */
    class Conversion(val transform: Triple<Int, Int, Int>?, val release: (() -> Unit)?) : AutoCloseable {
        private var closed = false

        override fun close() {
            if (closed) return
            closed = true
            release?.invoke()
        }
    }

    /** Converts [buffer] on the current EGL context (see [convertTexture]). */
    fun convert(buffer: TextureBuffer): Conversion = Conversion(convertTexture(buffer), null)

    /** Returns (texture id, width, height) of the RGBA texture holding the frame. */
    fun convertTexture(buffer: TextureBuffer): Triple<Int, Int, Int> {
        // Fast path: an RGB texture needs no transform, so its own id is returned and the owned
        // texture is left untouched.
        if (buffer.type == TextureBuffer.Type.RGB) {
            if (buffer.transformMatrix.isIdentity) {
                rgbPassCount++
                logStats(false)
                return Triple(buffer.textureId, buffer.width, buffer.height)
            }
        }
        val width = buffer.width
        val height = buffer.height
        // Example: a 1280x720 frame after 640x480 frames counts one resize, and setSize then fits
        // the texture to the new size before it is attached.
        if (frameBuffer.width != width || frameBuffer.height != height) resizeCount++
        convertCount++
        frameBuffer.setSize(width, height)
        val destinationTextureId = frameBuffer.textureId
        // Works on a copy of the frame's matrix, converted to the float array form the drawers
        // take.
        val transform = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(Matrix(buffer.transformMatrix))

        if (framebufferId <= 0) {
            val tmp = intArrayOf(0)
            GLES20.glGenFramebuffers(1, tmp, 0)
            framebufferId = tmp[0]
        }

        // Saves the caller's framebuffer binding and viewport so that both are restored after
        // drawing.
        val oldFbo = intArrayOf(0)
        val oldViewport = IntArray(4)
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFbo, 0)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, oldViewport, 0)

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            destinationTextureId,
            0
        )
        // The viewport spans the whole target, so the frame fills the texture at its own size.
        GLES20.glViewport(0, 0, width, height)

        // An OES (external) texture and an RGB texture need different shaders, so each type uses
        // its own drawer.
        when (buffer.type) {
            TextureBuffer.Type.OES -> oesDrawer.drawOes(
                buffer.textureId,
                transform,
                width,
                height,
                0,
                0,
                width,
                height
            )
            TextureBuffer.Type.RGB -> rgbDrawer.drawRgb(
                buffer.textureId,
                transform,
                width,
                height,
                0,
                0,
                width,
                height
            )
        }

        // Detaches the texture (id 0) so the framebuffer no longer references it between
        // conversions.
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            0,
            0
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFbo[0])
        GLES20.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3])
        logStats(false)
        return Triple(frameBuffer.textureId, width, height)
    }

}
