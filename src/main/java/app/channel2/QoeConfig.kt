package app.channel2

/**
 * The layout Pigeon enum of SlotPlacement.streamType (PigeonMessageCodec variant 3, type 132); code is the Pigeon index.
 * Its constants are named nowhere in this tree, so none are
 * listed yet and a code read from the wire decodes as null.
 */
enum class QoeConfig(val code: Int)
