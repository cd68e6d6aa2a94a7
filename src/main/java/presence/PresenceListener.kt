package presence

/** Marker for objects that listen to presence changes; it declares no callbacks of its own. */
interface PresenceListener
