package disposal

import java.util.concurrent.atomic.AtomicBoolean

/** Runs [action] the first time it is cancelled. [kind] is fixed by the caller. */
class TaggedCancelable(@JvmField val action: Runnable, @JvmField val kind: Int) : Cancelable {
    private val canceled = AtomicBoolean(false)

    override fun cancel() {
        if (canceled.compareAndSet(false, true)) {
            action.run()
        }
    }

    override fun isCanceled(): Boolean = canceled.get()
}
