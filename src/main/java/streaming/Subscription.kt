package streaming

import java.util.concurrent.atomic.AtomicBoolean

/** One subscription of a [SubscriptionRegistry]; it delivers only while [active] is set. */
class Subscription {
    @JvmField val active = AtomicBoolean(true)
}
