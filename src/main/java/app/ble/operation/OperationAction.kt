/*
 * Callable over one ConnectOperation: kind 1 reports CONNECTED to the state consumer before
 * reading the GATT slot, which gives null if connectGatt has not stored a GATT yet.
 */
package app.ble.operation

import app.ble.ConnectionState
import java.util.concurrent.Callable

/** Kind 1 marks [operation] connected and returns its GATT. */
class OperationAction(@JvmField val operation: ConnectOperation, @JvmField val kind: Int) : Callable<Any?> {
    override fun call(): Any? = when (kind) {
        1 -> {
            operation.stateRelay.consumer.accept(ConnectionState.CONNECTED)
            operation.gattHolder.reference.get()
        }
        else -> throw IllegalStateException("OperationAction kind $kind")
    }
}
