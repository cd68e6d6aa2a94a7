package app.handler

import android.os.Handler
import android.os.HandlerThread

/** The handler that the BLE client's work runs on: a thread of its own, started on creation. */
class BaseHandler {
    val thread = HandlerThread("BaseHandler").apply { start() }
    val handler = Handler(thread.looper)
}
