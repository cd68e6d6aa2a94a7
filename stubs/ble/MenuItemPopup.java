// Stand-in for RxAndroidBle's BleGattOperationType (flutter_reactive_ble bundles RxAndroidBle; the
// served RxAndroidBle is not used, see README).
package ble;

/** The kind of GATT operation a BLE failure happened in, by its description. */
public class MenuItemPopup {
    public final String description;

    public MenuItemPopup(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleGattOperation{description='" + description + "'}";
    }
}
