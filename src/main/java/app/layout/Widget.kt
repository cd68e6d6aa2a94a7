package app.layout

import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer

/** Stand-in: ConstraintLayout's root widget with the measure pass it records (2.0.1 keeps none). */
class Widget : ConstraintWidgetContainer() {
    @JvmField
    var pass = 0
}
