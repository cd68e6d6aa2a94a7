package app.rtc3

/** Result of parsing xorKeyHex: the hex key without its 0x prefix ("" when none), or the reason it was rejected. */
data class XorKeyResult(val key: String, val error: PlayerError? = null)
