/*
 * Keeps a count of started activities in WebrtcSdk.startedActivityCount, always changed under
 * WebrtcSdk.lock. When the count rises from zero, it asks WebrtcSdk to dispatch pending work.
 */
package app.rtc3

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        val wasBackground = synchronized(WebrtcSdk.lock) {
            val previous = WebrtcSdk.startedActivityCount
            WebrtcSdk.startedActivityCount = previous + 1
            previous == 0
        }
        // This runs after the lock is released, and only on a 0→1 change: going from 0 to 1
        // dispatches, going from 1 to 2 does not.
        if (wasBackground) WebrtcSdk.dispatchPending()
    }

    override fun onActivityStopped(activity: Activity) {
        synchronized(WebrtcSdk.lock) {
            // The count is clamped at zero, so an unmatched stop can't make it negative.
            WebrtcSdk.startedActivityCount = (WebrtcSdk.startedActivityCount - 1).coerceAtLeast(0)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

}
