package app.dispatch

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatDrawableManager

/**
 * Stand-in: AppCompat's shared drawable manager as its package-private lookups reach it (the
 * instance is the lock its callers hold). The if-known flag cannot be passed through AppCompat's
 * public getDrawable, which loads any drawable.
 */
class DrawableManager private constructor() {
    @JvmField
    val manager = Lookup()

    class Lookup {
        fun getDrawable(context: Context, resId: Int, failIfNotKnown: Boolean): Drawable? =
            AppCompatDrawableManager.get().getDrawable(context, resId)
    }

    companion object {
        private val instance = DrawableManager()

        @JvmStatic
        fun getInstance(): DrawableManager = instance
    }
}
