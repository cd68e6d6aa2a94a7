package agora.engine

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View

/**
 * The countdown overlay of a live stream view: a ring that empties as the deadline nears around
 * the seconds left. The ring is redrawn every frame while [running] ([FrameTicker]); a tick at
 * each change of the shown number ([DeferredAction] kind 0) stops the timer at zero.
 */
class CountdownView(context: Context) : View(context) {
    @JvmField val timerState = CountdownTimerState()
    @JvmField val density: Float = context.resources.displayMetrics.density
    @JvmField var disposed = false
    @JvmField var running = false
    @JvmField var timerTypeface: Typeface = Typeface.DEFAULT
    /** Whether the stream view has a size; the countdown runs only then. */
    @JvmField var viewportAvailable = false
    @JvmField val choreographer: Choreographer = Choreographer.getInstance()
    @JvmField val frameCallback = FrameTicker(this)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tickAction = DeferredAction(this, 0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcBounds = RectF()

    init {
        visibility = GONE
    }

    fun setViewportAvailable(available: Boolean) {
        viewportAvailable = available
        updateRunning()
        invalidate()
    }

    /** Starts or stops the timer to match the config, the viewport and the time left. */
    fun updateRunning() {
        val config = timerState.value
        visibility = if (!disposed && config != null) VISIBLE else GONE
        val sample = timerState.sampleAt(SystemClock.elapsedRealtime())
        val shouldRun = !disposed && viewportAvailable && sample != null && sample.remainingMs > 0L
        if (shouldRun && !running) {
            running = true
            scheduleNextFrame()
            postTick()
        } else if (!shouldRun && running) {
            stopTimer()
        }
    }

    /** Checks the countdown at a change of the shown number and arms the next check. */
    fun postTick() {
        mainHandler.removeCallbacks(tickAction)
        if (!running) return
        val sample = timerState.sampleAt(SystemClock.elapsedRealtime())
        if (sample == null || sample.remainingMs <= 0L) {
            // One last redraw shows zero in the stopped colors.
            stopTimer()
            invalidate()
            return
        }
        invalidate()
        mainHandler.postDelayed(tickAction, sample.nextNumberDelayMs.coerceAtLeast(1L))
    }

    fun scheduleNextFrame() {
        if (!running) return
        choreographer.removeFrameCallback(frameCallback)
        choreographer.postFrameCallback(frameCallback)
    }

    fun stopTimer() {
        running = false
        choreographer.removeFrameCallback(frameCallback)
        mainHandler.removeCallbacks(tickAction)
    }

    /** Clears the countdown and hides the overlay. */
    fun reset() {
        timerState.value = null
        timerState.extra = null
        stopTimer()
        visibility = GONE
        invalidate()
    }

    fun dispose() {
        disposed = true
        reset()
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val config = timerState.value ?: return
        val sample = timerState.sampleAt(SystemClock.elapsedRealtime()) ?: return
        val colors = config.colors
        // colors: color, warningColor, stoppedColor, outer background, inner background, warning
        // background, stopped background.
        val ringColor = colors[sample.colorIndex.coerceIn(0, 2)] as Int
        val outerColor = when (sample.colorIndex) {
            1 -> colors[5] as Int
            2 -> colors[6] as Int
            else -> colors[3] as Int
        }
        val cx = width / 2f
        val cy = height / 2f
        val outerRadius = minOf(width, height) / 2f
        val innerRadius = (config.innerSize * density / 2.0).toFloat().coerceAtMost(outerRadius)
        val stroke = (config.strokeWidth * density).toFloat()

        paint.style = Paint.Style.FILL
        paint.color = outerColor
        canvas.drawCircle(cx, cy, outerRadius, paint)
        paint.color = colors[4] as Int
        canvas.drawCircle(cx, cy, innerRadius, paint)

        // The ring runs clockwise from the top and shrinks with the time left.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = ringColor
        val inset = stroke / 2f
        arcBounds.set(cx - outerRadius + inset, cy - outerRadius + inset, cx + outerRadius - inset, cy + outerRadius - inset)
        canvas.drawArc(arcBounds, -90f, (360.0 * sample.progress).toFloat(), false, paint)

        paint.style = Paint.Style.FILL
        paint.color = ringColor
        paint.typeface = timerTypeface
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = (innerRadius * config.textScale).toFloat()
        val baseline = cy - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(sample.seconds.toString(), cx, baseline, paint)
    }
}
