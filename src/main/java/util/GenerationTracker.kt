package util

/**
 * Hands out call generations. [counter] is raised under [lock] for each new attempt; a generation
 * is active while it is the newest one and has not been released.
 */
class GenerationTracker {
    val lock = Any()

    /** The newest generation handed out; 0 before the first. */
    var counter: Long = 0L

    /** Generations given back, kept until a newer generation supersedes them. */
    private val released = HashSet<Long>()

    fun release(generation: Long) {
        synchronized(lock) {
            released.add(generation)
            // Older generations can never become active again, so they need not be kept.
            released.removeAll { it < counter }
        }
    }

    fun isActive(generation: Long): Boolean {
        synchronized(lock) {
            return generation == counter && generation !in released
        }
    }
}
