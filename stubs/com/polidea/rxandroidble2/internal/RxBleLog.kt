// Stand-in for RxAndroidBle's RxBleLog (com.polidea.rxandroidble2.internal), bundled by flutter_reactive_ble, which no registry serves.
package com.polidea.rxandroidble2.internal

import android.util.Log

/** The library's logger; messages may carry String.format arguments. */
object RxBleLog {
    @JvmStatic
    fun w(throwable: Throwable?, message: String, vararg args: Any?) {
        Log.w("RxBle#", if (args.isEmpty()) message else String.format(message, *args), throwable)
    }
}
