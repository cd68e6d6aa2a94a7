/*
 * Lays out and handles touch for one participant slot: a video panel, overlays drawn over it, and
 * an optional edge stroke. Each layout pass first sets the corner radius. It then places the
 * avatar, username, status and network icon in that order through resolveBounds, recording each
 * shown one in a map so later components can anchor to it. The ripple wave follows the avatar's
 * bounds. Taps and non-snapping drags are reported to the Flutter side over a BasicMessageChannel
 * carrying the call and slot ids, while snapping drags end on the nearest parent edge, stored as
 * an edge number plus a fraction that snapTarget turns back into a translation.
 */
package app.avatar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.animation.WaveAnimationView
import app.animation.WaveEvent
import app.call.ui.PresentationState
import app.channel2.CallHostApi
import app.channel2.ComponentPlacement
import app.channel2.LayerKind
import app.channel2.NormalizedRect
import app.channel2.SlotComponents
import app.channel2.TextComponent
import app.channel2.TrendKind
import app.util.coroutines.MathUtil
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import java.util.Objects
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * A single participant slot: a video panel plus an avatar, username and status
 * texts, a network icon and a ripple wave behind the avatar. The overlays are
 * placed from the slot's [SlotComponents]; each component has a placement
 * (margin + relativeTo + align) that [resolveBounds] turns into bounds.
 *
 * The slot can be tapped and dragged, optionally snapping to the nearest edge
 * of its parent.
 */
class SlotView(context: Context, var mSlotId: String) : FrameLayout(context) {

    companion object {
        private val BACKGROUND_COLOR = Color.parseColor("#1F1F1F")

        /**
         * Falls back to the default bold face if the medium family can't be created;
         * applyTextStyle uses it for components with bold set.
         */
        private val BOLD_TYPEFACE: Typeface =
            Typeface.create("sans-serif-medium", Typeface.NORMAL) ?: Typeface.DEFAULT_BOLD

        /** Applies the component's text colour (white by default) and weight to [view]. */
        fun applyTextStyle(view: TextView, component: TextComponent?) {
            // textColorArgb is a Long, so it is narrowed to an Int ARGB value; a null component or
            // colour gives white.
            view.setTextColor(component?.textColorArgb?.toInt() ?: Color.WHITE)
            view.typeface = if (component?.bold == true) BOLD_TYPEFACE else Typeface.DEFAULT
        }

        /** Position of [value] between [start] and [end], as a fraction in 0..1. */
        private fun edgeFraction(value: Float, start: Float, end: Float): Float {
            // An empty range happens when the slot is too large for the parent and the snap limit
            // collapses to the margin; it yields 0, so the slot sits at the start of the edge.
            if (end <= start) return 0f
            // For value 900 between 16 and 1684 this gives 884 / 1668, about 0.53; values outside
            // the range clamp to 0 or 1.
            return ((value - start) / (end - start)).coerceIn(0f, 1f)
        }

        /**
         * A null or non-positive limit leaves the text whole; otherwise only the first limit
         * characters are kept, so limit 5 turns "channel" into "chann".
         */
        fun truncateText(limit: Long?, text: String): String =
            if (limit != null && limit > 0 && text.length > limit) text.substring(0, limit.toInt())
            else text
    }

    var mRect: NormalizedRect? = null
    var mAspectRatio: Double? = null
    var mIsSelfHost: Boolean = false
    var mCallId: String = ""

    /**
     * Holds the slot's TextureView; added first so every overlay draws above the video.
     */
    val mVideoPanel = FrameLayout(context)
    var videoView: TextureView? = null

    /**
     * Added right after the video panel, so when made visible it covers the video but stays under
     * the overlays.
     */
    val backdrop = View(context).apply {
        setBackgroundColor(BACKGROUND_COLOR)
        visibility = GONE
    }
    /**
     * Sized and placed by updateWave after each FrameLayout pass, which replaces the position its
     * WRAP_CONTENT params would give it.
     */
    private val waveView = WaveAnimationView(context).apply {
        setAnimation("rtc_sdk/calling_wave.json")
        // Ignore animation load failures.
        setFailureListener { }
        setRepeatCount(ValueAnimator.INFINITE)
        setMaxFrame(99)
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = GONE
    }
    /**
     * onLayout sets its model to the fitted avatar bounds, or to null when it is hidden or doesn't
     * fit.
     */
    val avatarView = AvatarView(context).apply { visibility = GONE }

    val usernameView = TextView(context)
    val statusView = TextView(context)
    /**
     * Not clickable or focusable, so touches on it reach the slot's own touch listener; the two
     * text views are set up the same way in init.
     */
    val networkIconView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        visibility = GONE
        isClickable = false
        isFocusable = false
    }

    /**
     * Read during every layout and by resolveBounds; a change shows only after the next layout
     * pass.
     */
    var slotConfig: SlotComponents? = null
    /**
     * Only ordinals 1 and 2 give a non-zero radius in updateCornerRadius.
     */
    var shape: TrendKind = TrendKind.RECT
    var cornerRadius: Float = 0f
    var showUsername: Boolean = false
    var showStatus: Boolean = false
    /**
     * The network icon is laid out only while this is non-null.
     */
    var networkIconBitmap: Bitmap? = null

    // Last ripple visibility seen by updateWave.
    private var lastSpeaking: Boolean? = null

    // ── edge stroke ──────────────────────────────────────────────────────────
    var strokeWidth: Float = 0f

    /**
     * STROKE style makes dispatchDraw outline the slot without filling it.
     */
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * -1 differs from any radius updateCornerRadius can compute, so its first call always installs
     * an outline provider.
     */
    private var currentCornerRadius: Float = -1f

    // ── slot-level tap/drag + touch ──────────────────────────────
    var mDraggable: Boolean = false
        set(value) {
            // Turning dragging off forgets the snapped edge and clears the translation, so the
            // slot returns to its laid-out position and snapTarget returns null.
            field = value
            if (!value) {
                snapZone = 0
                translationX = 0f
                translationY = 0f
            }
        }

    /** Report taps to Flutter. */
    var mTappable: Boolean = false
    var mSnapToEdge: Boolean = false
        set(value) {
            // Same reset as mDraggable: without snapping there is no edge to stay on.
            field = value
            if (!value) {
                snapZone = 0
                translationX = 0f
                translationY = 0f
            }
        }

    // Edge the slot snapped to: 0 none, 1 left, 2 right, 3 top, 4 bottom.
    private var snapZone = 0
    /**
     * 0..1 position along the snapped edge, measured between the two margins; snapTarget maps it
     * back using the sizes at the time it is called.
     */
    private var snapFraction = 0f
    /**
     * 8 dp, e.g. 16 px at density 2; recomputed on each read.
     */
    private val snapMarginPx: Float
        get() = 8f * resources.displayMetrics.density

    /**
     * Raw screen coordinates, so the drag delta stays correct while the translation moves the view
     * under the finger.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Translation at ACTION_DOWN, so a new drag continues from a snapped offset instead of jumping
     * back to zero.
     */
    private var startTranslationX = 0f
    private var startTranslationY = 0f
    private var isDragging = false
    /**
     * Scaled slop in px; movement up to it still counts as a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Children are added in draw order (video, backdrop, wave, avatar, username, status, network
     * icon), and each later one paints over the earlier ones.
     */
    init {
        addView(mVideoPanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(backdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(waveView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(avatarView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        for (view in listOf(usernameView, statusView)) {
            view.maxLines = 1
            view.ellipsize = TextUtils.TruncateAt.END
            view.gravity = Gravity.CENTER
            view.visibility = GONE
            view.isClickable = false
            view.isFocusable = false
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        addView(networkIconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setOnTouchListener { _, event -> handleTouch(event) }
    }

    private fun handleTouch(event: MotionEvent): Boolean {
        // Returning false when neither mode is on lets touches fall through to the views behind
        // the slot.
        if (!mDraggable && !mTappable) return false
        when (event.actionMasked) {
            // Consuming ACTION_DOWN through the final return true is what makes the later MOVE and
            // UP events arrive here.
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.rawX
                touchDownY = event.rawY
                startTranslationX = translationX
                startTranslationY = translationY
                isDragging = false
            }

            MotionEvent.ACTION_UP -> {
                // An UP that ends a drag is handled only as a drag, never also as a tap.
                if (isDragging) {
                    if (mSnapToEdge) {
                        val parentView = parent as? View
                        if (parentView != null) {
                            val parentWidth = parentView.width
                            val parentHeight = parentView.height
                            val margin = snapMarginPx
                            // x and y include the current drag translation, so the gaps measure
                            // where the slot is now.
                            val posX = x
                            val posY = y
                            // Distances to the left, right, top and bottom edges; the nearest wins.
                            val rightGap = parentWidth - (width + posX)
                            // The left gap is posX itself, and ties resolve left, right, top,
                            // bottom in that order. E.g. a 200x300 slot at (50, 900) in a
                            // 1000x2000 parent has gaps 50, 750, 900 and 800, so the left edge
                            // wins.
                            val gaps = floatArrayOf(rightGap, posY, parentHeight - (height + posY))
                            var nearest = posX
                            for (gap in gaps) {
                                nearest = min(nearest, gap)
                            }
                            // Farthest allowed left and top positions, clamped up to the margin
                            // when the slot is larger than the parent minus margins.
                            var maxX = parentWidth - width - margin
                            if (maxX < margin) maxX = margin
                            var maxY = parentHeight - height - margin
                            if (maxY < margin) maxY = margin
                            if (nearest == posX) {
                                snapZone = 1
                                // Continuing the example with a 16 px margin: maxY = 2000 - 300 -
                                // 16 = 1684, and the fraction is (900 - 16) / (1684 - 16), about
                                // 0.53.
                                snapFraction = edgeFraction(posY, margin, maxY)
                            } else if (nearest == rightGap) {
                                snapZone = 2
                                snapFraction = edgeFraction(posY, margin, maxY)
                            } else if (nearest == posY) {
                                snapZone = 3
                                snapFraction = edgeFraction(posX, margin, maxX)
                            } else {
                                snapZone = 4
                                snapFraction = edgeFraction(posX, margin, maxX)
                            }
                            // The animation keeps its end translation, so the slot stays on the
                            // edge until dragging or snapping is turned off.
                            snapTarget()?.let { target ->
                                animate().translationX(target.first).translationY(target.second)
                                    .setDuration(200L).start()
                            }
                        }
                    } else {
                        // Report the drag to Flutter as a fraction of the parent size, then spring back.
                        val dx = event.rawX - touchDownX
                        // E.g. a 150 px drag across a 600 px wide parent is sent as 0.25; a
                        // zero-sized parent sends 0.
                        val dy = event.rawY - touchDownY
                        // Without a parent view the slot's own size is the reference.
                        val parentWidth = (parent as? View)?.width ?: width
                        val parentHeight = (parent as? View)?.height ?: height
                        val xFraction = if (parentWidth > 0) dx.toDouble() / parentWidth else 0.0
                        val yFraction = if (parentHeight > 0) dy.toDouble() / parentHeight else 0.0
                        // Nothing is sent when no call API is registered, but the slot still
                        // springs back.
                        PresentationState.callApi?.let { api ->
                            val callback: (Result<Unit>) -> Unit = {}
                            val suffix =
                                if (api.channelNameSuffix.isNotEmpty()) ".${api.channelNameSuffix}" else ""
                            // The name, including the optional suffix, has to match the handler
                            // registered on the Flutter side for the message to be delivered.
                            val channelName = "dev.flutter.pigeon.rtc_sdk.LayoutFlutterApi.onSlotDragged$suffix"
                            // Arguments go as a list in fixed order: call id, slot id, x fraction,
                            // y fraction. A List reply maps to success and anything else to
                            // failure, and both results go to the empty callback.
                            BasicMessageChannel<Any?>(api.messenger, channelName, CallHostApi.codec.value as MessageCodec<Any?>)
                                .send(listOf(mCallId, mSlotId, xFraction, yFraction)) { reply ->
                                    callback(
                                        if (reply is List<*>) Result.success(Unit)
                                        else Result.failure(IllegalStateException(channelName))
                                    )
                                }
                        }
                        // Returns to zero translation, so a lasting move can only come from a new
                        // layout.
                        animate().translationX(0f).translationY(0f).setDuration(180L).start()
                    }
                    isDragging = false
                    return true
                }
                // Reached only by an UP that never passed the slop, which makes it a tap.
                if (mTappable) {
                    performClick()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (mDraggable) {
                    val dx = event.rawX - touchDownX
                    val dy = event.rawY - touchDownY
                    // Dragging starts once the finger is more than the slop from ACTION_DOWN (a 6
                    // by 8 px move is 10 px away), and the slot is raised above its siblings. From
                    // then on it follows the finger, even back inside the slop.
                    if (!isDragging && hypot(dx.toDouble(), dy.toDouble()) > touchSlop) {
                        isDragging = true
                        (parent as? ViewGroup)?.bringChildToFront(this)
                    }
                    if (isDragging) {
                        translationX = startTranslationX + dx
                        translationY = startTranslationY + dy
                        return true
                    }
                }
            }

            // A cancelled drag is not reported; the slot just returns to zero translation.
            MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    animate().translationX(0f).translationY(0f).setDuration(180L).start()
                    isDragging = false
                    return true
                }
            }

            else -> return false
        }
        // DOWN, tap UPs, and MOVEs that are not yet a drag are all consumed here.
        return true
    }

    /** Shows the ripple wave centred on the avatar, or stops and hides it. */
    fun updateWave(bounds: ViewBounds?, avatarSize: Float) {
        // The ripple needs avatar bounds and an avatarRipple config marked visible; a missing
        // config hides it.
        val r = slotConfig?.avatarRipple
        val showRipple = bounds != null && r?.visible == true
        if (lastSpeaking != showRipple) {
            lastSpeaking = showRipple
            Objects.toString(r)
        }
        if (!showRipple) {
            // Stopping only on the change from shown to hidden keeps repeated layouts from redoing
            // it.
            if (waveView.visibility != GONE) {
                waveView.visibility = GONE
                waveView.autoPlay = false
                // Clears the drawable's queued tasks and cancels its animator, so playback halts
                // while the wave is hidden.
                waveView.userActions.add(WaveEvent.PLAY_OPTION)
                val drawable = waveView.animationDrawable
                drawable.pendingTasks.clear()
                drawable.animator.cancel()
                if (!drawable.isVisible) {
                    drawable.visibleAction = 1
                }
            }
            return
        }

        // The diameter is the avatar size times diameterRatio (1 when unset), centred on the
        // avatar. E.g. a 120 px avatar at left 90, top 190 with ratio 1.5 gives size 180, left 150
        // - 90 = 60 and top 60 + 190 - 90 = 160.
        val ratio = r?.diameterRatio ?: 1.0
        val size = (avatarSize * ratio.toFloat()).toInt()
        val waveLeft = (bounds!!.centerX() - size / 2f).toInt()
        val waveTop = (bounds.height / 2f + bounds.top - size / 2f).toInt()
        // Measured and laid out directly because this runs after super.onLayout, replacing the
        // place FrameLayout gave the wave.
        waveView.measure(
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
        )
        waveView.layout(waveLeft, waveTop, waveLeft + size, waveTop + size)
        // Playback restarts only when the wave turns visible, so later layouts just move it.
        if (waveView.visibility != VISIBLE) {
            waveView.visibility = VISIBLE
            waveView.userActions.add(WaveEvent.PLAY_OPTION)
            waveView.animationDrawable.playAnimation()
        }
    }

    /**
     * Drawn after the children, so the edge stroke sits over the video and the overlays.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val sw = strokeWidth
        if (sw <= 0f) return
        // Insetting by half the stroke width keeps the whole line inside the view; a width of 4
        // puts the line's centre 2 px in.
        val inset = sw / 2f
        // Uses the same radius as the clipping outline, so the stroke follows the clipped corners.
        canvas.drawRoundRect(
            RectF(inset, inset, width - inset, height - inset),
            currentCornerRadius, currentCornerRadius, strokePaint,
        )
    }

    /**
     * Place [view] per its placement, font-sized from the smaller side of the slot.
     * The view is hidden when it's off, can't be sized, or doesn't fit.
     */
    private fun layoutText(
        componentId: String,
        view: TextView,
        component: TextComponent?,
        visible: Boolean,
        defaultRatio: Double,
        defaultMin: Double,
        w: Float, h: Float, minDim: Float, density: Float,
        placed: MutableMap<String, ViewBounds>,
    ) {
        // A null placement or an unset visible flag hides the text; only an explicit true shows
        // it.
        val p = component?.placement
        if (component == null || !visible || p?.visible != true) {
            view.visibility = GONE
            return
        }
        val ratio = component.fontSizeRatio ?: defaultRatio
        // defaultMin is used when maxFontSize is unset; a null result means no usable size, and
        // the view is hidden.
        val sizePx = MathUtil.fitTextSize(minDim, ratio, component.minFontSize, component.maxFontSize ?: defaultMin)
            ?: run {
                view.visibility = GONE
                return
            }

        view.textSize = sizePx
        // maxWidthDp is converted to px (100 dp at density 2 is 200 px) and never exceeds the slot
        // width.
        val wrapAt = component.maxWidthDp?.let { min(w, (it.toDouble() * density).toFloat()) } ?: w
        // AT_MOST lets short text take only its own width, while longer text is cut by the
        // single-line end ellipsis set in init.
        view.measure(
            MeasureSpec.makeMeasureSpec(wrapAt.toInt(), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(h.toInt(), MeasureSpec.AT_MOST),
        )
        // Texts default to LayerKind.BOTTOM when the placement has no align.
        val b = resolveBounds(
            p, view.measuredWidth.toFloat(), view.measuredHeight.toFloat(),
            LayerKind.BOTTOM, w, h, minDim, density, placed,
        )
        if (!MathUtil.fitsWithin(b, w, h)) {
            view.visibility = GONE
            return
        }
        view.visibility = VISIBLE
        view.layout(b.left.toInt(), b.top.toInt(), (b.left + b.width).toInt(), (b.top + b.height).toInt())
        // Recorded only when shown, so a later component anchored to this id follows this
        // component's own relativeTo chain instead.
        placed[componentId] = b
    }

    /** Reads the texture and panel state; has no side effects. */
    private fun logTextureState(view: TextureView) {
        view.isAvailable
        System.identityHashCode(view)
        view.width
        view.height
        mVideoPanel.visibility
        width
        height
    }

    /** Moves [textureView] into the video panel and keeps it as the slot's video view. */
    fun attachVideo(textureView: TextureView) {
        // A view can have only one parent, so the texture is removed from any previous one before
        // being added; if it is already in the panel, nothing moves.
        val panel: ViewGroup = mVideoPanel
        if (textureView.parent != panel) {
            (textureView.parent as? ViewGroup)?.removeView(textureView)
            panel.addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        videoView = textureView
        logTextureState(textureView)
        postDelayed({ logTextureState(textureView) }, 1000L)
    }

    /**
     * Runs on every layout because the circle radius depends on the current size; a 300x500 circle
     * gets 150.
     */
    fun updateCornerRadius() {
        val r = when (shape.ordinal) {
            // circle
            1 -> min(width, height) / 2f
            // rounded
            2 -> cornerRadius
            else -> 0f
        }
        // Skips rebuilding the outline when the radius is unchanged.
        if (currentCornerRadius == r) return
        currentCornerRadius = r
        outlineProvider = CircleOutlineProvider(r)
        // Clipping is on only for a positive radius, so a plain rectangle draws unclipped.
        clipToOutline = r > 0f
        invalidate()
    }

    /**
     * Resolve a component's bounds from its placement [p]. When `relativeTo` names a
     * component that is already placed (following up to 8 links through components
     * that aren't), the bounds go on the side given by `align`. Otherwise they are
     * pinned inside the parent by the alignment. The margin is `gap`, or `gapRatio`
     * of the smaller side clamped from `minGap`, in dp.
     */
    private fun resolveBounds(
        p: ComponentPlacement?, w: Float, h: Float,
        default: LayerKind, vw: Float, vh: Float, minDim: Float, density: Float,
        placed: Map<String, ViewBounds>,
    ): ViewBounds {
        val gap = p?.gap
        val gapRatio = p?.gapRatio
        val minGap = p?.minGap
        var marginPx = (gap ?: 0.0).toFloat()
        // With gapRatio, ratio times minDim is clamped into [minGap, max(gap, minGap)]. Gap 12,
        // ratio 0.05, minGap 4 and minDim 400 give 20, clamped to 12. With gap unset, both bounds
        // equal minGap, so the result is minGap.
        if (gapRatio != null) {
            val floor = (minGap ?: 0.0).toFloat()
            marginPx = (gapRatio.toFloat() * minDim).coerceIn(floor, max(marginPx, floor))
        }
        // Applied after clamping, so the earlier example becomes 24 px at density 2.
        marginPx *= density

        // Follows relativeTo through components not yet placed. If status is relative to a hidden
        // username that is itself relative to the avatar, status lands next to the avatar. The
        // loop stops at "parent", a null link, an id outside the six listed, or after 8 steps,
        // which also ends cycles.
        var anchorId = p?.relativeTo
        var depth = 0
        var anchor: ViewBounds? = null
        while (anchorId != null && anchorId != "parent" && depth < 8) {
            anchor = placed[anchorId]
            if (anchor != null) break
            val config = slotConfig
            val next = if (config != null) {
                when (anchorId) {
                    "networkIcon" -> config.networkIcon?.placement
                    "videoOffIcon" -> config.videoOffIcon?.placement
                    "avatar" -> config.avatar?.placement
                    "status" -> config.status?.placement
                    "username" -> config.username?.placement
                    "micOffIcon" -> config.micOffIcon?.placement
                    else -> null
                }
            } else {
                null
            }
            anchorId = next?.relativeTo
            depth++
        }
        if (anchor != null) {
            // BELOW is the default side when align is unset, and any align value other than the
            // four sides also places below.
            val relAlign = p?.align ?: LayerKind.BELOW
            return when (relAlign.ordinal) {
                // above
                9 -> ViewBounds(anchor.centerX() - w / 2f, anchor.top - marginPx - h, w, h)
                // below
                10 -> ViewBounds(anchor.centerX() - w / 2f, anchor.top + anchor.height + marginPx, w, h)
                // left of
                11 -> ViewBounds(anchor.left - marginPx - w, anchor.height / 2f + anchor.top - h / 2f, w, h)
                // right of
                12 -> ViewBounds(
                    anchor.left + anchor.width + marginPx, anchor.height / 2f + anchor.top - h / 2f, w, h
                )

                else -> ViewBounds(anchor.centerX() - w / 2f, anchor.top + anchor.height + marginPx, w, h)
            }
        }

        // Parent-relative. An anchor that couldn't be resolved falls back to
        // fallbackAlign (BOTTOM when unset).
        val rel = p?.relativeTo
        // An unresolved anchor uses fallbackAlign and ignores align; only a parent-relative or
        // unset relativeTo uses align, then the caller's default.
        val align = if (rel != null && rel != "parent") {
            p?.fallbackAlign ?: LayerKind.BOTTOM
        } else {
            p?.align ?: default
        }
        // Ordinals 1 to 8 form a 3x3 grid, so 6 pins to the left column and bottom row, and
        // anything else centres on that axis. The margin applies only on a pinned side: with vw
        // 300, w 100 and margin 24, x is 24, 176 or 100.
        val x = when (align.ordinal) {
            // left column
            1, 4, 6 -> marginPx
            // right column
            3, 5, 8 -> vw - w - marginPx
            else -> (vw - w) / 2f
        }
        val y = when (align.ordinal) {
            // top row
            1, 2, 3 -> marginPx
            // bottom row
            6, 7, 8 -> vh - h - marginPx
            else -> (vh - h) / 2f
        }
        return ViewBounds(x, y, w, h)
    }

    /** Translation that puts the slot at its snapped place on the parent's edge, or null. */
    fun snapTarget(): Pair<Float, Float>? {
        // Returns null when not snapped or when the parent is not a View.
        if (snapZone == 0) return null
        val parentView = parent as? View ?: return null
        val parentWidth = parentView.width
        val parentHeight = parentView.height
        val margin = snapMarginPx
        // Same limits as in ACTION_UP, recomputed from the current sizes, so the edge position
        // adapts when the parent resizes.
        var maxX = parentWidth - width - margin
        if (maxX < margin) maxX = margin
        var maxY = parentHeight - height - margin
        if (maxY < margin) maxY = margin
        val targetX: Float
        val targetY: Float
        when (snapZone) {
            1 -> {
                targetX = margin
                // Maps the fraction back between the margins: 0.53 with margin 16 and maxY 1684
                // gives about 900.
                targetY = (maxY - margin) * snapFraction + margin
            }

            2 -> {
                targetX = maxX
                targetY = (maxY - margin) * snapFraction + margin
            }

            3 -> {
                targetX = (maxX - margin) * snapFraction + margin
                targetY = margin
            }

            else -> {
                targetX = (maxX - margin) * snapFraction + margin
                targetY = maxY
            }
        }
        // Converts parent coordinates to a translation by subtracting the laid-out position, since
        // x = left + translationX.
        return Pair(targetX - left, targetY - top)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs after super.onLayout so the radius uses the new size.
        updateCornerRadius()
        val w = (right - left).toFloat()
        val h = (bottom - top).toFloat()
        // With no area nothing can fit, so the texts and the icon are hidden without resolving
        // placements.
        if (w <= 0f || h <= 0f) {
            usernameView.visibility = GONE
            statusView.visibility = GONE
            networkIconView.visibility = GONE
            return
        }
        val density = resources.displayMetrics.density
        // Sizes, margins and font sizes all scale from the shorter side, so a 300x500 slot works
        // from 300.
        val minDim = minOf(w, h)
        // Placed-component bounds, keyed by the component id used in relativeTo.
        val placed = mutableMapOf<String, ViewBounds>()

        // 1) Avatar first, so the other components can anchor to it.
        if (avatarView.visibility == VISIBLE && slotConfig?.avatar?.placement?.visible != false) {
            // The side is minDim times sizeRatio (default 0.4), raised to minSizeDp and then
            // lowered to maxSizeDp, both in px, so the max wins if they conflict. E.g. minDim 300
            // gives 120 px, and maxSizeDp 50 at density 2 cuts it to 100.
            val avatarSizeRatio: Double = slotConfig?.avatar?.sizeRatio ?: 0.4
            val avatarSize = (minDim * avatarSizeRatio.toFloat()).let { s ->
                slotConfig?.avatar?.minSizeDp?.let { s.coerceAtLeast(it.toFloat() * density) } ?: s
            }.let { s ->
                slotConfig?.avatar?.maxSizeDp?.let { s.coerceAtMost(it.toFloat() * density) } ?: s
            }

            var b = resolveBounds(
                slotConfig?.avatar?.placement, avatarSize, avatarSize, LayerKind.CENTER,
                w, h, minDim, density, placed,
            )
            // The avatar must lie fully inside the slot with a positive size; otherwise its model
            // is null, it is not an anchor, and the ripple hides.
            val fits = b.width > 0f && b.height > 0f && b.left >= 0f && b.top >= 0f &&
                b.left + b.width <= w && b.top + b.height <= h
            val model = if (fits) b else null
            // Invalidates only on a change, so repeated layouts with the same bounds don't redraw
            // it.
            if (avatarView.model != model) {
                avatarView.model = model
                avatarView.invalidate()
            }
            if (fits) placed["avatar"] = b
            updateWave(if (fits) b else null, avatarSize)
        } else {
            if (avatarView.model != null) {
                avatarView.model = null
                avatarView.invalidate()
            }
            updateWave(null, 0f)
        }

        // 2) username, then status, then the network icon.
        layoutText(
            "username", usernameView, slotConfig?.username, showUsername, defaultRatio = 0.090, defaultMin = 17.0,
            w, h, minDim, density, placed
        )
        layoutText(
            "status", statusView, slotConfig?.status, showStatus, defaultRatio = 0.079, defaultMin = 15.0,
            w, h, minDim, density, placed
        )

        // Network icon, sized in px from the fitted size; shown only with a bitmap.
        val networkIcon = slotConfig?.networkIcon
        val networkPlacement = networkIcon?.placement
        // Needs a config, a bitmap and a placement explicitly marked visible.
        if (networkIcon == null || networkIconBitmap == null || networkPlacement?.visible != true) {
            networkIconView.visibility = GONE
            return
        }

        val sizePx = MathUtil.fitTextSize(
            minDim, networkIcon.sizeRatio,
            networkIcon.minSize, networkIcon.maxSize
        )?.times(density)
            ?: run {
                networkIconView.visibility = GONE
                return
            }
        // The icon defaults to the top-left corner when align is unset; a null fitted size above
        // already hid it.
        val bounds = resolveBounds(
            networkPlacement, sizePx, sizePx, LayerKind.TOP_LEFT,
            w, h, minDim, density, placed,
        )
        if (!MathUtil.fitsWithin(bounds, w, h)) {
            networkIconView.visibility = GONE
            return
        }
        networkIconView.visibility = VISIBLE
        networkIconView.layout(
            bounds.left.toInt(), bounds.top.toInt(),
            (bounds.left + bounds.width).toInt(), (bounds.top + bounds.height).toInt(),
        )
        placed["networkIcon"] = bounds
    }

    override fun performClick(): Boolean {
        // super.performClick runs any OnClickListener and sends the accessibility click event
        // before the tap is reported.
        super.performClick()
        // Report the tap to Flutter.
        PresentationState.callApi?.let { api ->
            val callback: (Result<Unit>) -> Unit = {}
            val suffix = if (api.channelNameSuffix.isNotEmpty()) ".${api.channelNameSuffix}" else ""
            val channelName = "dev.flutter.pigeon.rtc_sdk.LayoutFlutterApi.onSlotTapped$suffix"
            // Sends call id then slot id; the reply maps to success or failure for the empty
            // callback, and the method returns true whether or not an API is registered.
            BasicMessageChannel<Any?>(api.messenger, channelName, CallHostApi.codec.value as MessageCodec<Any?>)
                .send(listOf(mCallId, mSlotId)) { reply ->
                    callback(
                        if (reply is List<*>) Result.success(Unit)
                        else Result.failure(IllegalStateException(channelName))
                    )
                }
        }
        return true
    }

    /** Sets the colour of the no-video backdrop. */
    fun setNoVideoBackdropColor(color: Int) {
        backdrop.setBackgroundColor(color)
    }
}
