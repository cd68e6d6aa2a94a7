package proxy

/** The signaling proxy address last accepted by setProxyAddress; empty until one is set. */
object ProxyConfig {
    @JvmStatic
    @Volatile
    var address: String = ""
}
