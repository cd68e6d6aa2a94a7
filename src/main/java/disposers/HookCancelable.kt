package disposers

import disposal.Cancelable
import java.util.concurrent.atomic.AtomicBoolean

/** Runs the cancel hook the first time it is cancelled. */
class HookCancelable(@JvmField val hook: Runnable) : Cancelable {
    private val canceled = AtomicBoolean(false)

    override fun cancel() {
        if (canceled.compareAndSet(false, true)) {
            hook.run()
        }
    }

    override fun isCanceled(): Boolean = canceled.get()
}
