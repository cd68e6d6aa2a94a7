package app.ble

/** Settings of the BLE client. */
class ClientSettings
