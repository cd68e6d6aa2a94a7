package analytics

import android.util.SparseArray

/**
 * Stand-in: the state of media3's DefaultAnalyticsCollector that its iteration-finished event
 * reads (private in the library): the time of the last event of each type.
 */
class EventCollector {
    @JvmField
    val eventTimes = SparseArray<AnalyticsEventTime>()
}
