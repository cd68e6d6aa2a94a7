package app.animation

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * The ripple shown behind a calling participant's avatar. setAnimation names the animation asset;
 * the ripple itself is drawn by [animationDrawable]: rings grow from the centre and fade out, one
 * loop per second, frames 0..maxFrame of a 100-frame loop.
 */
class WaveAnimationView(context: Context) : ImageView(context) {

    val animationDrawable = WaveDrawable()

    /** Whether the animation starts by itself once attached. */
    var autoPlay = false

    /** Actions the user has taken, e.g. PLAY_OPTION once play or stop was asked for. */
    val userActions = HashSet<WaveEvent>()

    private var failureListener: ((Throwable) -> Unit)? = null

    init {
        setImageDrawable(animationDrawable)
    }

    /**
     * Checks that the asset exists. A missing asset is reported to the failure listener, or
     * thrown when none is set; the drawable keeps drawing its ripple either way.
     */
    fun setAnimation(assetName: String) {
        userActions.add(WaveEvent.SET_ANIMATION)
        try {
            context.assets.open(assetName).close()
        } catch (e: Exception) {
            val listener = failureListener ?: throw IllegalStateException("Unable to load $assetName", e)
            listener(e)
        }
    }

    fun setFailureListener(listener: (Throwable) -> Unit) {
        failureListener = listener
    }

    fun setRepeatCount(count: Int) {
        animationDrawable.animator.repeatCount = count
    }

    fun setMaxFrame(frame: Int) {
        animationDrawable.maxFrame = frame
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoPlay) animationDrawable.playAnimation()
    }

    override fun onDetachedFromWindow() {
        animationDrawable.animator.cancel()
        super.onDetachedFromWindow()
    }

    /** Draws the rings; [animator] runs the loop and invalidates on each frame. */
    class WaveDrawable : Drawable() {
        /** Work asked for before the drawable could run it; cleared when the wave is hidden. */
        val pendingTasks = ArrayList<Runnable>()

        /** 1 asks for play to start once the drawable becomes visible again. */
        var visibleAction = 0

        var maxFrame = FRAME_COUNT - 1

        val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000L
            addUpdateListener { invalidateSelf() }
        }

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
        }

        fun playAnimation() {
            visibleAction = 0
            animator.duration = 1000L * (maxFrame + 1) / FRAME_COUNT
            animator.setFloatValues(0f, (maxFrame + 1).toFloat() / FRAME_COUNT)
            if (!animator.isRunning) animator.start()
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            val radius = minOf(b.width(), b.height()) / 2f
            if (radius <= 0f) return
            val progress = animator.animatedValue as Float
            paint.strokeWidth = radius / 20f
            // Three rings a third of a loop apart; each grows from half to full radius and fades.
            for (ring in 0 until 3) {
                val phase = (progress + ring / 3f) % 1f
                paint.alpha = ((1f - phase) * 160).toInt()
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * (0.5f + phase / 2f), paint)
            }
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        companion object {
            const val FRAME_COUNT = 100
        }
    }
}
