package app.quarantine

/** The capture quarantine's registry, as the reaper names it: the one in app.rtcpublish. */
typealias PublisherRegistry = app.rtcpublish.PublisherRegistry
