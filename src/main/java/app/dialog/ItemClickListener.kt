package app.dialog

import android.view.View
import android.widget.AdapterView

/** Passes a click on an alert dialog's list item to the builder's listener; a plain list then dismisses the dialog. */
class ItemClickListener(private val builder: DialogBuilderHolder, private val alert: DialogController) :
    AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        builder.onClickListener?.onClick(alert.dialog, position)
        if (!builder.singleChoice) {
            alert.dialog.dismiss()
        }
    }
}
