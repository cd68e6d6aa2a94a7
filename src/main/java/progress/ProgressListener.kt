package progress

/** Reads the wall-clock time that progress is measured against. */
interface ProgressListener {
    fun currentTimeMillis(): Long
}
