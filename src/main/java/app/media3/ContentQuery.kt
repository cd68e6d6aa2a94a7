package app.media3

/** What the screenshot watcher calls when a new screenshot shows up in the media store. */
typealias ContentQuery = () -> Any
