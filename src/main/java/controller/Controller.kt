package controller

import android.view.View

/** A view controller whose [surface] is drawn inside a parent that is redrawn on each frame. */
class Controller(@JvmField val surface: View)
