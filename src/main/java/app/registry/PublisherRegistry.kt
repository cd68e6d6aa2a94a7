package app.registry

/** The WHIP capture registry as the room's publish controller names it: the one in app.rtcpublish. */
typealias PublisherRegistry = app.rtcpublish.PublisherRegistry
