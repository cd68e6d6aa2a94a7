package app.remote

/** A [client] handed on by a provider, with the [kind] of use it is for. */
class ClientWrapper(val client: Any, val kind: Int)
