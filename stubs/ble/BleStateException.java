// Stand-in for RxAndroidBle's adapter state exception (flutter_reactive_ble bundles RxAndroidBle;
// the served RxAndroidBle is not used, see README).
package ble;

/** The adapter reached a state in which BLE cannot be used, for [reason]. */
public class BleStateException extends BleException {
    public final BleErrorCode reason;

    public BleStateException(BleErrorCode reason) {
        super("Bluetooth adapter state: " + reason);
        this.reason = reason;
    }
}
