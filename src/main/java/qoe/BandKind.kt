package qoe

/**
 * The sink and identity source that QoeRuntime2 gives every runtime it builds: both forward to the
 * runtime installed at call time, so sessions started before a re-initialize report to the new
 * one. With no runtime installed, records are dropped and no identity is known.
 */
class BandKind : EventSink, SessionIdentitySource {
    override fun onEvent(record: QoeRecord) {
        val runtime = synchronized(QoeRuntime2.lock) { QoeRuntime2.engine } ?: return
        runtime.onEvent(record)
    }

    override fun currentSessionId(): String? =
        synchronized(QoeRuntime2.lock) { QoeRuntime2.engine }?.currentSessionId()

    override fun currentCallId(): String? =
        synchronized(QoeRuntime2.lock) { QoeRuntime2.engine }?.currentCallId()
}
