package app.media2

/** Names the GATT characteristic property bits of a value, for messages. */
interface PropertyDescriber {
    fun describe(properties: Int): String
}
