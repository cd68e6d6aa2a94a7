package app.trace

/**
 * Task tracing around a client stream's start (gRPC's PerfMark, not on the classpath). Tracing is
 * off, as in PerfMark's default implementation, so starting a task records nothing.
 */
object Tracing {
    @JvmField
    val impl = Any()

    @JvmStatic
    fun start() {
    }
}
