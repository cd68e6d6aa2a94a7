package app.audio2

/**
 * The revision of a [UsageCounter]; two snapshots are equal only when no first start, last stop or
 * restart happened between them.
 */
data class UsageRevision(val version: Long)
