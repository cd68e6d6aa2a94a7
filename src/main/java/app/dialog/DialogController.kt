package app.dialog

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

/**
 * What an alert dialog shows (AppCompat's AlertController state): title, icon, message, buttons,
 * list and custom view, and the layouts its list is made from.
 */
class DialogController(@JvmField val dialog: DialogInterface) {
    @JvmField var customTitleView: View? = null
    @JvmField var title: CharSequence? = null
    @JvmField var titleView: TextView? = null
    @JvmField var icon: Drawable? = null
    @JvmField var iconView: ImageView? = null
    @JvmField var message: CharSequence? = null
    @JvmField var messageView: TextView? = null
    @JvmField var listLayout = 0
    @JvmField var singleChoiceItemLayout = 0
    @JvmField var listItemLayout = 0
    @JvmField var adapter: ListAdapter? = null
    @JvmField var checkedItem = -1
    @JvmField var listView: ListView? = null
    @JvmField var view: View? = null
    @JvmField var viewSpacingSpecified = false

    /** Button texts and listeners by DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    @JvmField val buttonTexts = HashMap<Int, CharSequence>()
    @JvmField val buttonListeners = HashMap<Int, DialogInterface.OnClickListener?>()

    fun setButton(which: Int, text: CharSequence, listener: DialogInterface.OnClickListener?) {
        buttonTexts[which] = text
        buttonListeners[which] = listener
    }
}
