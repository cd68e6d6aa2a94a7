package unnamed

/** Pigeon message with one optional flag; PigeonMessageCodec variant 0 carries it as type 129. */
data class EnabledFlag(val flag: Boolean?)
