package ble

import android.os.Handler

/**
 * Runs the BLE plugin's operation callbacks on [handler]'s thread; TaggedDispatcher tag 15 posts
 * a failed operation's [BleFailureTask] there.
 */
class BleOperationHandler(val handler: Handler)
