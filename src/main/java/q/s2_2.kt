package q

import android.net.NetworkCapabilities

object s2_2 {
    /**
     * Names the connection types of a network as connectivity_plus reports them ("wifi",
     * "ethernet", "vpn", "mobile", "bluetooth", "other"). A null capability set (no active
     * network) or one without internet gives ["none"].
     */
    @JvmStatic
    fun o(capabilities: NetworkCapabilities?): List<String> {
        val types = ArrayList<String>()
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            types.add("none")
            return types
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
        ) {
            types.add("wifi")
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            types.add("ethernet")
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            types.add("vpn")
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            types.add("mobile")
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            types.add("bluetooth")
        }
        // An internet-capable network on any other transport is "other".
        if (types.isEmpty()) {
            types.add("other")
        }
        return types
    }
}
