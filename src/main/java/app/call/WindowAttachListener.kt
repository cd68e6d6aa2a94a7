/*
 * An attach-state listener that does one of two one-shot jobs, picked by the constructor. Kind 0
 * inserts a ThemeColorView at index 0 of a host group, so it sits behind the group's other
 * children. Kind 1 registers an activity's window token with a SidecarAdapter. Each path
 * unregisters the listener from the view that fired it.
 */
package app.call

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import sidecar.SidecarAdapter

class WindowAttachListener : View.OnAttachStateChangeListener {

    val kind: Int
    val host: Any
    val target: Any

    constructor(host: ViewGroup, target: ThemeColorView) {
        kind = 0
        this.host = host
        this.target = target
    }

    constructor(sidecarCompat: SidecarAdapter, activity: Activity) {
        kind = 1
        this.host = sidecarCompat
        // The activity is held weakly, so a pending listener does not keep it alive; a cleared
        // reference skips registration.
        this.target = WeakReference(activity)
    }

    override fun onViewAttachedToWindow(view: View) {
        when (kind) {
            0 -> {
                val host = this.host as ViewGroup

                val target = this.target as ThemeColorView

                host.addView(target, 0)

                view.removeOnAttachStateChangeListener(this)
            }
            else -> {
                val compat = this.host as SidecarAdapter

                // The listener is removed before the lookup, so it is gone even when nothing gets
                // registered.
                view.removeOnAttachStateChangeListener(this)

                @Suppress("UNCHECKED_CAST")
                val reference = this.target as WeakReference<Activity>

                val activity = reference.get()

                val windowToken = activity?.window?.attributes?.token

                // Both the activity and its window token must exist; otherwise nothing is
                // registered.
                if (activity != null && windowToken != null) {
                    compat.register(windowToken, activity)
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        when (kind) {
            0 -> {
                val host = this.host as ViewGroup

                val target = this.target as ThemeColorView

                host.addView(target, 0)

                view.removeOnAttachStateChangeListener(this)
            }
            else -> {
            }
        }
    }
}
