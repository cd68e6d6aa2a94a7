/*
 * Adapts Android network callbacks to one of two owners, chosen by kind. With kind 0 the owner is
 * a NetworkStateManager: its registered flag tracks whether a usable network is up, and changes
 * are passed on through NetworkStateManager's static notify methods. Any other kind treats the
 * owner as a ConnectivityWatcher whose listener only hears about availability. For kind 0,
 * onAvailable and onLost set the flag directly, while onCapabilitiesChanged sets it from the
 * capabilities and notifies only when the flag flips.
 */
package app.rtc3

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.connectivity.ConnectivityWatcher

internal class NetworkStateCallback(private val owner: Any, private val kind: Int) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        when (kind) {
            0 -> {
                super.onAvailable(network)
                WhipHelper.logInfo("NetworkStateManager", "🌐 网络连接可用")
                val owner = owner as NetworkStateManager
                owner.registered = true
                // Unlike onCapabilitiesChanged, this notifies even when registered was already
                // true, so a manager can receive repeated availability notices.
                NetworkStateManager.notifyNetworkAvailable(owner)
            } else -> {
                (owner as ConnectivityWatcher).listener.onNetworkAvailable()
            }
        }
    }

    override fun onLost(network: Network) {
        when (kind) {
            0 -> {
                super.onLost(network)
                WhipHelper.logInfo("NetworkStateManager", "🌐 网络连接丢失")
                val owner = owner as NetworkStateManager
                owner.registered = false
                NetworkStateManager.notifyNetworkLost(owner)
            } else -> super.onLost(network)
        }
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        when (kind) {
            0 -> {
                val owner = owner as NetworkStateManager
                super.onCapabilitiesChanged(network, networkCapabilities)

                val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                WhipHelper.logInfo("NetworkStateManager", "🌐 网络能力变化: Internet=$hasInternet, Validated=$isValidated")

                // Both capabilities are required. For example, Internet=true with Validated=false
                // counts as lost, so a registered manager gets notifyNetworkLost once, and later
                // changes with the same outcome notify nothing.
                if (hasInternet && isValidated) {
                    if (!owner.registered) {
                        owner.registered = true
                        NetworkStateManager.notifyNetworkAvailable(owner)
                    }
                } else {
                    if (owner.registered) {
                        owner.registered = false
                        NetworkStateManager.notifyNetworkLost(owner)
                    }
                }
            } else -> super.onCapabilitiesChanged(network, networkCapabilities)
        }
    }

    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        when (kind) {
            // Only kind 1 reacts to unblocking. A watcher built with another non-zero kind still
            // hears onAvailable but not this.
            1 -> {
                if (!blocked) {
                    (owner as ConnectivityWatcher).listener.onNetworkAvailable()
                }
            } else -> super.onBlockedStatusChanged(network, blocked)
        }
    }

}
