package holder

/** Holds the current controller of a view (app.ui.view.AnimatorUpdateDispatcher kind 0). */
class ControllerHolder(@JvmField var controller: Any?)
