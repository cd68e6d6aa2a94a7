package reactive.events

/** An event of a watched stream; its arrival alone tells the listeners that something changed. */
class StreamEvent
