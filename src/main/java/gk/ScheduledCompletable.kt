package gk

import fk.Event

/** A scheduled hand-off of one event: the task posted for it gives the event to [downstream]. */
class ScheduledCompletable(@JvmField val downstream: Sink) {
    /** Takes the events handed off to it. */
    fun interface Sink {
        fun deliver(event: Event)
    }
}
