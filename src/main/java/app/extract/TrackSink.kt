package app.extract

/** Output of one extracted track. */
interface TrackSink
