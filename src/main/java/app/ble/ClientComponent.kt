package app.ble

/** The BLE client's component: its module and the root object the processor config is built from. */
class ClientComponent(@JvmField val module: Any?, @JvmField val root: Any?)
