package app.inject

/** Provides an instance each time [get] is called (the merged factories of app.media4). */
interface InstanceProvider {
    fun get(): Any
}
