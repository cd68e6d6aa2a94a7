package agora.engine

import android.content.Context
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.media3.LeaveTask
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * One "rtc_sdk/live_stream_view" platform view: the remote video's [textureView] with the
 * [countdownView] overlay in a [container] that reports its size. Its method channel
 * (setCountdownOverlay, setViewport) is answered by LeaveTask's live stream branch. The view
 * unregisters its texture from the manager on dispose, unless another view has replaced it
 * meanwhile.
 */
class LiveStreamPlatformView(
    context: Context,
    viewId: Int,
    messenger: BinaryMessenger,
    private val manager: RtcChannelManager,
    private val sessionId: Long?,
    @JvmField val textureView: TextureView,
) : PlatformView {
    @JvmField val container = ViewportLayout(context)
    @JvmField val countdownView = CountdownView(context)
    @JvmField @Volatile var disposed = false
    /** Zoom of the video; 1 shows it at the view's size. */
    @JvmField var scale = 1.0
    /** Height (logical pixels) the video content takes; 0 or less means the view's own height. */
    @JvmField var contentHeight = 0.0
    /** Which part of a zoomed video stays in view, -1 (left/top) to 1 (right/bottom). */
    @JvmField var alignmentX = 0.0
    @JvmField var alignmentY = 0.0
    private val channel = MethodChannel(messenger, "rtc_sdk/live_stream_view_$viewId")

    init {
        container.addView(
            textureView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        container.addView(countdownView, FrameLayout.LayoutParams(1, 1, Gravity.BOTTOM or Gravity.LEFT))
        container.sizeChangedAction = ViewAction(this, 0)
        container.detachedAction = ViewAction(this, 1)
        container.attachedAction = ViewAction(this, 2)
        channel.setMethodCallHandler(LeaveTask(this, 4))
    }

    override fun getView(): View = container

    /** Applies the stored viewport, animated over [durationMs] when [animate] is set. */
    fun applyViewport(durationMs: Long, animate: Boolean) {
        applyTransform(durationMs, animate)
    }

    /**
     * Scales the video by [scale] about the view's centre (the height also by the share of the
     * view the content takes) and shifts a zoomed video by the alignment within its overflow.
     * Does nothing before the view has a size.
     */
    fun applyTransform(durationMs: Long, animate: Boolean) {
        val width = container.width
        val height = container.height
        if (disposed || width <= 0 || height <= 0) return
        val contentPx = if (contentHeight > 0.0) contentHeight * countdownView.density else height.toDouble()
        val scaleX = scale
        val scaleY = scale * contentPx / height
        val overflowX = ((width * scaleX - width) / 2.0).coerceAtLeast(0.0)
        val overflowY = ((height * scaleY - height) / 2.0).coerceAtLeast(0.0)
        val translationX = (-alignmentX.coerceIn(-1.0, 1.0) * overflowX).toFloat()
        val translationY = (-alignmentY.coerceIn(-1.0, 1.0) * overflowY).toFloat()
        textureView.animate().cancel()
        textureView.pivotX = width / 2f
        textureView.pivotY = height / 2f
        if (animate && durationMs > 0L) {
            textureView.animate()
                .scaleX(scaleX.toFloat())
                .scaleY(scaleY.toFloat())
                .translationX(translationX)
                .translationY(translationY)
                .setDuration(durationMs)
                .start()
        } else {
            textureView.scaleX = scaleX.toFloat()
            textureView.scaleY = scaleY.toFloat()
            textureView.translationX = translationX
            textureView.translationY = translationY
        }
    }

    override fun dispose() {
        if (disposed) return
        disposed = true
        channel.setMethodCallHandler(null)
        container.sizeChangedAction = null
        container.detachedAction = null
        container.attachedAction = null
        textureView.animate().cancel()
        countdownView.dispose()
        if (sessionId != null && manager.remoteViews[sessionId] === textureView) {
            manager.remoteViews.remove(sessionId)
        }
    }
}
