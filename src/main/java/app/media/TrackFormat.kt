package app.media

/** Format of one media track, as passed to the track and subtitle factories. */
open class TrackFormat
