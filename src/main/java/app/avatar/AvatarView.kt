/*
 * Draws a circular avatar from bounds held in `model`. When a bitmap is set it is clipped into the
 * circle; otherwise the circle gets a vertical gradient with an initial letter centred on it.
 * `updateInitials` derives the letter and both gradient colours from `name`, `textCase`, `seed`,
 * `palette` and `colorOverrides`, so it must run after those fields change and before the next
 * draw. Nothing is drawn until `model` is set and `showAvatar` is true.
 */
package app.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.abs

class AvatarView(context: Context) : View(context) {

    companion object {
        @JvmField
        val DEFAULT_TEXT_COLOR: Int = Color.parseColor("#595959")

        @JvmField
        val PALETTE: List<Int> = listOf(
            Color.parseColor("#3B7DDD"),
            Color.parseColor("#2DA77A"),
            Color.parseColor("#C9920A"),
            Color.parseColor("#CC6E2E"),
            Color.parseColor("#7C5CBF"),
            Color.parseColor("#D4463A")
        )
    }

    var bitmap: Bitmap? = null
    var model: ViewBounds? = null
    var name: String? = null
    /**
     * Starts as "?" and is replaced only by `updateInitials`.
     */
    var initial: String = "?"
    var startColor: Int = DEFAULT_TEXT_COLOR
    /**
     * Copied from `startColor` once, at construction; later changes to `startColor` do not carry
     * over. Equal start and end colours give a solid fill.
     */
    var endColor: Int = startColor
    var showAvatar = true

    var textScale = 0.45f
    var palette: List<Int> = PALETTE
    /**
     * Indexed like `palette`. The entry at the chosen index becomes the gradient's end colour, and
     * a missing index falls back to the start colour.
     */
    var colorOverrides: List<Int> = emptyList()
    var textCase: String = "uppercase"
    var seed: String = ""

    val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    /**
     * Takes the first UTF-16 char of `name`, or "?" when `name` is null or empty. Any `textCase`
     * value other than "lowercase" or "original" uppercases it.
     */
    fun updateInitials() {
        val source = name.orEmpty()
        val raw = source.takeIf { it.isNotEmpty() }?.take(1) ?: "?"
        initial = when (textCase) {
            "lowercase" -> raw.lowercase()
            "original" -> raw
            else -> raw.uppercase()
        }
        // An empty seed gives a solid grey circle and skips the palette lookup.
        if (seed.isEmpty()) {
            startColor = DEFAULT_TEXT_COLOR
            endColor = startColor
            return
        }
        // Numeric seeds pick a palette entry by value, other seeds by the sum of their UTF-8 bytes.
        val idx = seed.toLongOrNull()
            ?.let { (abs(it) % palette.size).toInt() }
            ?: seed.toByteArray().sumOf { it.toInt() and 0xFF } % palette.size
        // For example, with the six-entry default palette, seed "-7" gives abs 7 % 6 = 1, the
        // second colour. Seed "ab" sums bytes 97 + 98 = 195, and 195 % 6 = 3.
        startColor = palette[idx]
        endColor = colorOverrides.getOrElse(idx) { startColor }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showAvatar) return
        val data = model ?: return

        // The diameter is the model's size, so the circle can be smaller or larger than the
        // bounds' height.
        val radius = data.size / 2f
        val cx = data.centerX()
        val cy = data.top + data.height / 2f

        val bmp = bitmap
        // A bitmap takes precedence: it is scaled into the circle's bounding square. `save` and
        // `restore` keep the clip from affecting later drawing, and the early return skips the
        // gradient and letter.
        if (bmp != null) {
            val path = Path().apply { addCircle(cx, cy, radius, Path.Direction.CW) }
            canvas.save()
            canvas.clipPath(path)
            canvas.drawBitmap(bmp, null, RectF(cx - radius, cy - radius, cx + radius, cy + radius), null)
            canvas.restore()
            return
        }

        // A new shader is built on every draw, running from the circle's top edge to its bottom
        // edge.
        circlePaint.shader = LinearGradient(
            cx, cy - radius, cx, cy + radius,
            startColor, endColor, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, radius, circlePaint)

        // The text height follows the circle, e.g. size 100 × 0.45 gives a 45 px text size.
        textPaint.textSize = data.size * textScale
        val fontMetrics = textPaint.fontMetrics
        // Ascent is negative and descent positive, so subtracting half their sum centres the glyph
        // box on `cy`. With ascent -40 and descent 10, the baseline is `cy` + 15.
        val baseline = cy - (fontMetrics.ascent + fontMetrics.descent) / 2f
        canvas.drawText(initial, cx, baseline, textPaint)
    }
}
