package app.stream

/** A failure reported for one attempt of a [StreamSession]; FocusChangeCallback applies it. */
class StreamFailure(val message: String?)
