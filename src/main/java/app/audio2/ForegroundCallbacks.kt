/*
 * Counts started activities in SessionRegistry.state. When the count goes from 0 to 1, it runs
 * every registered callback and catches each one's errors so the remaining callbacks still run.
 * All other lifecycle events are ignored.
 */
package app.audio2

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ForegroundCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        // The counter is not synchronized; lifecycle callbacks are delivered on the main thread.
        SessionRegistry.state++
        if (SessionRegistry.state == 1) {
            // Registrations run only on the first start after no activities were started. A failed
            // cast is also caught by runCatching.
            SessionRegistry.registrations.forEach { listener ->
                runCatching {
                    (listener as () -> Any?).invoke()
                }
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Kept at zero or above, so an unmatched stop cannot drive the count negative.
        if (SessionRegistry.state > 0) {
            SessionRegistry.state--
        }
    }
}
