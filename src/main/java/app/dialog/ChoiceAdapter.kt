package app.dialog

import android.content.Context
import android.widget.ArrayAdapter

/** The adapter of an alert dialog's choice list, over the given item texts. */
class ChoiceAdapter(context: Context, resource: Int, textViewResourceId: Int, objects: Array<CharSequence>?) :
    ArrayAdapter<CharSequence>(context, resource, textViewResourceId, objects.orEmpty())
