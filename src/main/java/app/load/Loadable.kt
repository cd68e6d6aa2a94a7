package app.load

/** Something loaded once, on demand. */
interface Loadable {
    fun load()
}
