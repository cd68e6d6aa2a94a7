package app.ui.text

import android.widget.TextView

/** Keeps the TextView that a DispatcherHolder of type 29 works on. */
class TextViewHolder(@JvmField val view: TextView)
