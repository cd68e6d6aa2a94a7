package jk

/** Stand-in: a task of RxJava's trampoline worker (package-private in the library); a cancelled one is skipped. */
class DownsampleTask(@JvmField val run: Runnable) {
    @Volatile
    @JvmField
    var cancelled = false
}
