package app.ble.internal

import android.util.Log

/** Logging for the BLE client. */
object BleLog {
    private const val TAG = "BleLog"

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }
}
