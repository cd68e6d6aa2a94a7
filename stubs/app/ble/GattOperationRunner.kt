// Stand-in for a class of RxAndroidBle's dependency graph (bundled by flutter_reactive_ble, which no registry serves), under the name the merged app.internal.MultiHolder gives it; its real name is not known.
package app.ble

import android.bluetooth.BluetoothGatt
import app.bleops.GattCallbackRelay
import app.gattops.OperationTimeout

/** Runs GATT operations on one connection with the callback relay and timeout. */
class GattOperationRunner(
    @JvmField val relay: GattCallbackRelay,
    @JvmField val gatt: BluetoothGatt,
    @JvmField val timeout: OperationTimeout,
)
