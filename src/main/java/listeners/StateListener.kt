package listeners

/** Listener registered with a [player.StreamController]; disposing its handle removes it. */
interface StateListener
