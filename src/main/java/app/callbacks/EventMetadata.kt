package app.callbacks

/** One row of the event_metadata table: a name and value attached to a stored event. */
class EventMetadata(@JvmField val name: String, @JvmField val value: String)
