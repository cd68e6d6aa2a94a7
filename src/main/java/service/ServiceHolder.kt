package service

/** Something SystemBroadcastReceiver kind 1 refreshes on each broadcast it receives. */
interface ServiceHolder {
    fun refresh()
}
