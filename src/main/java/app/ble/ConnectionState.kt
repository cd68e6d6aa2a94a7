package app.ble

/** State of a BLE connection. */
enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    DISCONNECTING,
}
