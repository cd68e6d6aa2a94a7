package sidecar

import android.app.Activity
import android.os.IBinder
import java.util.WeakHashMap

/**
 * The windows whose layout is watched: app.call.WindowAttachListener kind 1 registers an
 * activity's window token once its window is attached.
 */
class SidecarAdapter {
    val registeredWindows = WeakHashMap<IBinder, Activity>()

    fun register(windowToken: IBinder, activity: Activity) {
        registeredWindows[windowToken] = activity
    }
}
