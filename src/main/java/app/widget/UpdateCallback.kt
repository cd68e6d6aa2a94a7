package app.widget

/** Told that the thing it watches was updated. */
interface UpdateCallback {
    fun onUpdate()
}
