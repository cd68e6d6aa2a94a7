package app.support

/** The SDK's log helpers ([util.Logger2]) as the WHEP client names them. */
typealias SupportUtils = util.Logger2
