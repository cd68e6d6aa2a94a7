package app.notification

// No-op log sink.
fun log(msg: String) { }
