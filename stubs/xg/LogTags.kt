// Stand-in for RxAndroidBle's log helpers (flutter_reactive_ble bundles RxAndroidBle; the served
// RxAndroidBle is not used, see README); only what the project's BLE code calls is here.
package xg

/** How BLE devices are named in log and error messages. */
object LogTags {
    /** The device's MAC address as messages show it: MAC='AA:BB:CC:DD:EE:FF'. */
    @JvmStatic
    fun tag(macAddress: String?): String = "MAC='$macAddress'"
}
