package jk

import java.util.concurrent.ConcurrentLinkedQueue

/** Stand-in: RxJava's trampoline worker (package-private in the library) with the tasks waiting to run. */
class TaskRegistry {
    @JvmField
    val tasks = ConcurrentLinkedQueue<DownsampleTask>()
}
