// Stand-in for RxAndroidBle's DisconnectOperation (com.polidea.rxandroidble2.internal.operations), bundled by flutter_reactive_ble, which no registry serves.
package com.polidea.rxandroidble2.internal.operations

import com.polidea.rxandroidble2.internal.serialization.QueueReleaseInterface
import io.reactivex.ObservableEmitter

/** The disconnect of one GATT connection, run from the operation queue. */
open class DisconnectOperation {
    /**
     * Ends the disconnect whether the GATT closed cleanly or not: the queue is released and the
     * operation's observable completes.
     */
    open fun finalizeDisconnection(emitter: ObservableEmitter<*>, queueReleaseInterface: QueueReleaseInterface) {
        queueReleaseInterface.release()
        emitter.onComplete()
    }
}
