package app.call.ui2

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The phone icon of the call screen; app.ui.view.AnimatorUpdateDispatcher kind 1 pulses it by
 * setting its scale from a float animator.
 */
class PhoneIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs)
