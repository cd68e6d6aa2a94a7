package bluetooth.listener

import bluetooth.state.BluetoothAdapterState

/** Told each Bluetooth adapter state change. */
interface AdapterStateListener {
    fun onAdapterStateChanged(state: BluetoothAdapterState)
}
