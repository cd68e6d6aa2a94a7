package runtime

import app.callbacks.EventStore

/** Sends stored events to the backend. */
interface Uploader {
    /** Where the events waiting for upload are kept; successes are deleted from it. */
    val eventStore: EventStore

    /** Counts events dropped before upload, per log source. */
    val metricsCounter: EventStore
}
