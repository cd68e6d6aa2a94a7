// Stand-in for RxAndroidBle's log helpers (flutter_reactive_ble bundles RxAndroidBle; the served
// RxAndroidBle is not used, see README); only what the project's BLE code calls is here.
package xg

import android.util.Log

/** How BLE devices are named in log and error messages. */
object LogTags {
    /** The device's MAC address as messages show it: MAC='AA:BB:CC:DD:EE:FF'. */
    @JvmStatic
    fun tag(macAddress: String?): String = "MAC='$macAddress'"

    /** Logs how long a queued request ran, at debug level: "FINISHED Name(hash) in N ms". */
    @JvmStatic
    fun logTiming(request: Any, startedAtMs: Long, finishedAtMs: Long) {
        if (Log.isLoggable("RequestQueue", Log.DEBUG)) {
            Log.d("RequestQueue", String.format("FINISHED %s(%d) in %d ms", request.javaClass.simpleName, System.identityHashCode(request), finishedAtMs - startedAtMs))
        }
    }
}
