package app.channel2

/**
 * The camera Pigeon enum that PigeonMessageCodec variant 1 carries as type 132; code is the Pigeon index.
 * Its constants are named nowhere in this tree, so none are
 * listed yet and a code read from the wire decodes as null.
 */
enum class SideKind(val code: Int)
