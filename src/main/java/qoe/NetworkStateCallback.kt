/*
 * Keeps QoeNetworkMonitor's current network and state in step with ConnectivityManager callbacks.
 * onAvailable records the network. Capability changes and losses are ignored unless they concern
 * that recorded network.
 */
package qoe

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        QoeNetworkMonitor.currentNetwork = network
        // The type stays UNKNOWN until onCapabilitiesChanged supplies capabilities for this
        // network.
        QoeNetworkMonitor.state.set(QoeNetworkState(type = NetworkType.UNKNOWN, available = true))
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        if (network != QoeNetworkMonitor.currentNetwork) return
        QoeNetworkMonitor.state.set(QoeNetworkMonitor.stateFrom(capabilities))
    }

    override fun onLost(network: Network) {
        if (network != QoeNetworkMonitor.currentNetwork) return
        QoeNetworkMonitor.currentNetwork = null
        QoeNetworkMonitor.state.set(QoeNetworkState(type = NetworkType.UNKNOWN, available = false))
    }
}
