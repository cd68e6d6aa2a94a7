package app.webrtc.capture

/** Identity of one source input. */
class SourceIdentity(val identity: Any)
