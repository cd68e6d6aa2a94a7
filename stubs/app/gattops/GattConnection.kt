// Stand-in for a class of RxAndroidBle's dependency graph (bundled by flutter_reactive_ble, which no registry serves), under the name the merged app.internal.MultiHolder gives it; its real name is not known.
package app.gattops

import android.bluetooth.BluetoothGatt
import app.ble.MediaConfig
import io.reactivex.Scheduler

/** One GATT connection with its settings, timeout scheduler and parameters. */
class GattConnection(
    @JvmField val gatt: BluetoothGatt,
    @JvmField val config: MediaConfig,
    @JvmField val scheduler: Scheduler,
    @JvmField val params: ConnectionParams,
)
