package web

/** A request URL. */
class WebAddress(@JvmField val url: String) {
    override fun toString(): String = url
}
