package app.codec

/** Small array helper of the audio device callbacks. */
object ArrayContainsUtil {
    /** Whether [items] holds an element equal to [item] (null matches null). */
    @JvmStatic
    fun contains(items: Array<out Any?>, item: Any?): Boolean = items.any { it == item }
}
