package streaming

import java.util.concurrent.CopyOnWriteArrayList

/** The live subscriptions; disposing one marks it inactive and removes it from here. */
class SubscriptionRegistry {
    @JvmField val subscriptions: MutableList<Subscription> = CopyOnWriteArrayList()
}
