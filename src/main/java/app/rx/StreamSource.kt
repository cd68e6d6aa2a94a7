package app.rx

/** A source that a stream transformer produces. */
interface StreamSource : Source
