package app.callbacks

import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext

/**
 * An event as stored in the events table: its row id, the context it will be uploaded for and the
 * event itself.
 */
class PersistedEvent(
    @JvmField val id: Long,
    @JvmField val context: TransportContext,
    @JvmField val event: EventInternal,
)
