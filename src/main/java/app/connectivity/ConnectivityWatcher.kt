package app.connectivity

import app.rtc3.NetworkListener

/**
 * Watches the device connectivity for one listener: its network callback (NetworkStateCallback
 * kind 1) tells the listener when a network becomes available or is unblocked.
 */
class ConnectivityWatcher(val listener: NetworkListener)
