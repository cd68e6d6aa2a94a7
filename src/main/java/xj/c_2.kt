package xj

/** Callback that takes one value (the app's error handler and similar consumers). */
interface c_2 {
    fun accept(value: Any?)
}
