package qoe

/** Transport of the active network as reported in QoE records. */
enum class NetworkType {
    UNKNOWN,
    WIFI,
    CELLULAR,
    ETHERNET,
    VPN,
}
