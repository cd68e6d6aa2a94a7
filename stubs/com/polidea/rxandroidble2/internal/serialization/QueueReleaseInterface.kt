// Stand-in for RxAndroidBle's QueueReleaseInterface (com.polidea.rxandroidble2.internal.serialization), bundled by flutter_reactive_ble, which no registry serves.
package com.polidea.rxandroidble2.internal.serialization

/** Lets the operation queue run its next operation once the current one is done. */
fun interface QueueReleaseInterface {
    fun release()
}
