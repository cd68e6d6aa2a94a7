/*
 * Holds an alert dialog's settings while a builder sets them one at a time; every field starts as
 * null, false or -1 until it is set.
 */
package app.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ListAdapter

/** What an alert dialog builder collects (AppCompat's AlertController.AlertParams) before the dialog is made. */
class DialogBuilderHolder(@JvmField val context: Context) {
    /**
     * The inflater is taken once, at construction, from the same context.
     */
    @JvmField val inflater: LayoutInflater = LayoutInflater.from(context)
    @JvmField var customTitleView: View? = null
    @JvmField var title: CharSequence? = null
    @JvmField var icon: Drawable? = null
    @JvmField var message: CharSequence? = null
    @JvmField var positiveText: CharSequence? = null
    @JvmField var positiveListener: DialogInterface.OnClickListener? = null
    @JvmField var negativeText: CharSequence? = null
    @JvmField var negativeListener: DialogInterface.OnClickListener? = null
    @JvmField var adapter: ListAdapter? = null
    @JvmField var singleChoice = false
    /**
     * -1 means no item is checked; the value matters together with singleChoice.
     */
    @JvmField var checkedItem = -1
    @JvmField var onClickListener: DialogInterface.OnClickListener? = null
    /**
     * A custom content view, kept apart from the custom title view in customTitleView.
     */
    @JvmField var view: View? = null
    @JvmField var onCancelListener: DialogInterface.OnCancelListener? = null
    @JvmField var onKeyListener: DialogInterface.OnKeyListener? = null
}
