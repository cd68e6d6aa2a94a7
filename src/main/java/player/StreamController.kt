package player

import listeners.StateListener
import java.util.concurrent.CopyOnWriteArraySet

/** Keeps the state listeners of one stream; each registration's dispose removes its listener. */
class StreamController {
    @JvmField val listeners: MutableSet<StateListener> = CopyOnWriteArraySet()
}
