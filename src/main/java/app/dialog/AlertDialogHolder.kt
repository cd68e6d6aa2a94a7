package app.dialog

import android.content.Context
import android.util.TypedValue
import androidx.appcompat.app.AppCompatDialog

/** An alert dialog (AppCompat's AlertDialog) with the controller state that its builder fills in. */
class AlertDialogHolder(context: Context, theme: Int) : AppCompatDialog(context, resolveTheme(context, theme)) {
    @JvmField
    val alert = DialogController(this)

    companion object {
        /** A full resource id is kept as it is; 0 takes the theme's alertDialogTheme. */
        @JvmStatic
        fun resolveTheme(context: Context, resId: Int): Int {
            if (((resId ushr 24) and 0xff) >= 1) {
                return resId
            }
            val outValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.alertDialogTheme, outValue, true)
            return outValue.resourceId
        }
    }
}
