package bn

/**
 * An immutable byte string, in the manner of okio's ByteString (whose constructor and text cache
 * are internal to okio). [data] must not be changed after construction.
 */
class j_2(@JvmField val data: ByteArray) {
    /** The UTF-8 text these bytes were made from, when known; set by the factory that made it. */
    @JvmField
    var c: String? = null
}
