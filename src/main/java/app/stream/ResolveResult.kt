package app.stream

/**
 * Outcome of a [app.util.VersionPolicy]: both versions found and the choice. status is 0 when
 * neither version exists, -1 for the local one and 1 for the remote one.
 */
class ResolveResult {
    @JvmField var localVersion: Int = 0
    @JvmField var remoteVersion: Int = 0
    @JvmField var status: Int = 0
}
