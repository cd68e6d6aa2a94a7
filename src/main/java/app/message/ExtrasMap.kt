package app.message

/** A deep link's query parameters, name to first value. */
typealias ExtrasMap = Map<String, String>
