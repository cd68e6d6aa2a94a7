package app.call.webrtc

/**
 * A cached state of androidx.datastore's in-memory cache with the data version it was read at:
 * open (data read), closed (the read failed) or initial (final); LayerKind.EMPTY is the state
 * before the first read.
 */
open class QoeSettings(@JvmField val version: Int)

class StateOpen(version: Int) : QoeSettings(version)

class StateClosed(version: Int) : QoeSettings(version)

class StateInitial(version: Int) : QoeSettings(version)
