package unnamed

/** Pigeon message with one optional flag; PigeonMessageCodec variant 0 carries it as type 130. */
data class DisabledFlag(val flag: Boolean?)
