/*
 * Lifecycle callbacks flip volatile flags, so other threads can read the current foreground state
 * without locking.
 */
package app.notification

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Tracks process-foreground state: `true` between `onStart` and `onStop`. */
object AppForegroundObserver: DefaultLifecycleObserver {
    /**
     * Nothing in this object sets this flag; it is written only from outside.
     */
    @Volatile var isRegistered: Boolean = false
    @Volatile var isForeground: Boolean = false

    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
    }
}
