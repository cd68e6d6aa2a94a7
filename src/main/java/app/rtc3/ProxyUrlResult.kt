package app.rtc3

/** Result of parsing a proxy URL: the normalized address, or an error and an empty address. */
data class ProxyUrlResult(val address: String, val error: PlayerError?)
