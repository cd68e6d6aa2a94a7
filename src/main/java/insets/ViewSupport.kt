package insets

import android.view.View
import androidx.core.view.ViewCompat
import java.util.WeakHashMap

/** Each view's property animation, kept in [registry] so a view has one at a time (AndroidX's ViewCompat.animate). */
object ViewSupport {
    @JvmField
    val registry = WeakHashMap<View, ViewAnimator>()

    @JvmStatic
    fun animate(view: View): ViewAnimator = registry.getOrPut(view) { ViewAnimator(ViewCompat.animate(view)) }
}
