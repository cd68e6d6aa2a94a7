package logging

/** The SDK's log helpers ([util.Logger2]) as the audio route manager names them. */
typealias LogUtils = util.Logger2
