package app.ble.operation

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import app.ble.ConnectionState
import app.rx.Scheduler
import app.rx.Source
import app.rx.Stream
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

/** What connecting to [device] needs: the GATT callback hub, state relay, context and GATT slot. */
class ConnectOperation(
    @JvmField val device: BluetoothDevice,
    @JvmField val autoConnect: Boolean,
    @JvmField val gattCallback: CallbackHub,
    @JvmField val stateRelay: StateRelay,
    @JvmField val contextHolder: ContextHolder,
    @JvmField val gattHolder: GattHolder,
) {
    /** The GATT callback, the connection states and errors it reports, and the scheduler it reports on. */
    class CallbackHub(
        @JvmField val callback: BluetoothGattCallback,
        @JvmField val stateStream: Stream,
        @JvmField val scheduler: Scheduler,
        @JvmField val errors: ErrorRelay,
    )

    /** The relay the GATT errors are published on. */
    class ErrorRelay(@JvmField val relay: Relay)

    /** Publishes what is relayed to it. */
    interface Relay {
        fun publisher(): Source
    }

    /** Takes the connection states of this operation. */
    class StateRelay(@JvmField val consumer: Consumer<ConnectionState>)

    class ContextHolder(@JvmField val context: Context)

    /** The GATT of this connection once connectGatt returned it. */
    class GattHolder {
        @JvmField
        val reference = AtomicReference<BluetoothGatt?>()
    }
}
