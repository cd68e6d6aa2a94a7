package app.net

/** One parameter of a URL query: its decoded [name] and its [raw] text as it appeared. */
data class QueryParameter(val name: String, val raw: String)
