package app.rpc

/** A call's request headers (gRPC's Metadata, not on the classpath); a stream start passes them on as they are. */
class RequestHeaders
