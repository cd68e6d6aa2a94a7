package tasks

import android.os.Looper

/**
 * Runs work off the main thread: called on the main thread it starts a new thread for [task];
 * called on any other thread it runs [task] there at once.
 */
object TaskRunner2 {
    @JvmStatic
    fun execute(task: () -> Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread { task() }.start()
        } else {
            task()
        }
    }
}
