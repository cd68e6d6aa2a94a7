package media.output

import events.EventDispatcher

/** A listener target: [notified] is set once it has been told, and events go out through [eventDispatcher]. */
class FiveFieldBRecord(@JvmField val eventDispatcher: EventDispatcher) {
    @JvmField @Volatile var notified = false
}
