package media

/** The video source controller's error, as its first callers name it. */
typealias SourceError = app.rtc3.ErrorReason
