package com.google.android.material.behavior

import androidx.customview.widget.ViewDragHelper

/** SwipeDismissBehavior's drag helper under the name R8 gave it; the field is package-private. */
val SwipeDismissBehavior<*>.a: ViewDragHelper?
    get() = viewDragHelper
