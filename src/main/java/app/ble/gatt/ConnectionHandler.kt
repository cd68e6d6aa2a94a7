package app.ble.gatt

/** Handles the GATT side of one BLE connection. */
class ConnectionHandler
