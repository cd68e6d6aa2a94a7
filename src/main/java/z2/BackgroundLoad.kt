package z2

import androidx.lifecycle.MutableLiveData
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stand-in: androidx.loader's AsyncTaskLoader load task and its loader as the task's finish step
 * reads them (package-private in the library). status: 1 pending, 2 running, 3 finished.
 */
class BackgroundLoad(@JvmField val loader: Loader) {
    @JvmField
    val cancelled = AtomicBoolean(false)

    @Volatile
    @JvmField
    var status = 1

    /** The loader: its current and cancelling loads, and the live data that takes the results. */
    class Loader {
        @JvmField
        var currentTask: BackgroundLoad? = null

        @JvmField
        var cancellingTask: BackgroundLoad? = null

        @JvmField
        var abandoned = false

        @JvmField
        var liveData: MutableLiveData<Any?>? = null

        /** The load that waits for a cancelled one to end. */
        @JvmField
        var pending: Runnable? = null

        /** Starts the waiting load, if any. */
        fun executePending() {
            val next = pending ?: return
            pending = null
            next.run()
        }
    }
}
