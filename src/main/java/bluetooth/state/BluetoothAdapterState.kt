package bluetooth.state

/** Bluetooth adapter states, from BluetoothAdapter.EXTRA_STATE (11 turning on, 12 on, 13 turning off, else off). */
enum class BluetoothAdapterState {
    TURNING_ON,
    ON,
    TURNING_OFF,
    OFF,
}
