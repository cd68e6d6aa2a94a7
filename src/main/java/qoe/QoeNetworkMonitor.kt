package qoe

import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide view of the default network, kept up to date by NetworkStateCallback once the QoE
 * runtime has started it.
 */
object QoeNetworkMonitor {
    /** Set once the default-network callback has been registered (or registration was tried). */
    @JvmField
    val started = AtomicBoolean(false)

    /** False when the app lacks ACCESS_NETWORK_STATE or has no ConnectivityManager. */
    @JvmField
    val supported = AtomicBoolean(false)

    @JvmField
    val state = AtomicReference(QoeNetworkState(type = NetworkType.UNKNOWN, available = false))

    /** The network of the latest onAvailable; callbacks for other networks are ignored. */
    @Volatile
    @JvmField
    var currentNetwork: Network? = null

    /**
     * VPN wins over the underlying transport; capabilities without internet count as unavailable.
     * Null capabilities give an unavailable UNKNOWN state.
     */
    @JvmStatic
    fun stateFrom(capabilities: NetworkCapabilities?): QoeNetworkState {
        if (capabilities == null) return QoeNetworkState(false)
        val type = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkType.VPN
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.UNKNOWN
        }
        return QoeNetworkState(type, capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    }
}
