package jb

/** The SDK's log helpers ([util.Logger2]) as the media watchdog names them. */
typealias Logger2 = util.Logger2
