/*
 * Final subclass of CallButtonLabels that passes the gatt, op and callback straight through.
 */
package ble;

import android.bluetooth.BluetoothGatt;

public final class GattOperation extends CallButtonLabels {
    public GattOperation(BluetoothGatt gatt, int op, MenuItemPopup callback) {
        super(gatt, op, callback);
    }
}
