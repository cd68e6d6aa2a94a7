package render

/** Listener registered on a SwitchableSink. */
interface SinkListener
