// Stand-in for RxAndroidBle's BleGattException (flutter_reactive_ble bundles RxAndroidBle; the served
// RxAndroidBle is not used, see README).
package ble;

import android.bluetooth.BluetoothGatt;

import dh.StatusNames;
import xg.LogTags;

/** A GATT operation that failed with a status. */
public class CallButtonLabels extends BleException {
    public final BluetoothGatt gatt;
    public final int status;
    public final MenuItemPopup operation;

    public CallButtonLabels(BluetoothGatt gatt, int status, MenuItemPopup operation) {
        super(message(gatt, status, operation));
        this.gatt = gatt;
        this.status = status;
        this.operation = operation;
    }

    private static String message(BluetoothGatt gatt, int status, MenuItemPopup operation) {
        String name = StatusNames.NAMES.get(status);
        String address = gatt != null && gatt.getDevice() != null ? gatt.getDevice().getAddress() : null;
        return "GATT exception from " + LogTags.tag(address) + ", status " + status + " ("
                + (name != null ? name : "UNKNOWN") + "), type " + operation + ".";
    }
}
