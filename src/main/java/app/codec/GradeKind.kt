package app.codec

/**
 * A grace window opened for one usage sample: it lasts [windowUs] microseconds and is closed once
 * by [finish].
 */
class GradeKind(val sampleId: Long, val windowUs: Long) {
    var finishedAtUs: Long? = null
        private set

    @Synchronized
    fun finish(nowUs: Long) {
        // Only the first finish counts.
        if (finishedAtUs == null) finishedAtUs = nowUs
    }
}
