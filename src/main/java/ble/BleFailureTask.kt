package ble

import com.signify.hue.flutterreactiveble.d_2

/**
 * Hands a failed BLE operation's fixed failure [code] to the operation's callback ([device]),
 * on the thread it was posted to; the exception itself is not passed on.
 */
class BleFailureTask(private val device: d_2, private val code: Int) : Runnable {
    override fun run() {
        device.invoke(code)
    }
}
