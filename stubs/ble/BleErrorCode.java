// Stand-in for RxAndroidBle's adapter state reasons (flutter_reactive_ble bundles RxAndroidBle; the
// served RxAndroidBle is not used, see README).
package ble;

/** Why the Bluetooth adapter cannot be used. */
public enum BleErrorCode {
    ADAPTER_UNUSABLE,
    BLUETOOTH_DISABLED,
    LOCATION_PERMISSION_MISSING
}
