package app.rx

import app.rx.flow.SubscriberAdapter

/** A flow that a subscriber adapter is subscribed to directly. */
abstract class Flow {
    abstract fun subscribeActual(subscriber: SubscriberAdapter)

    companion object {
        /** Default buffer size of the flows: the "rx2.buffer-size" property, at least 1, else 128. */
        @JvmField
        val bufferSize: Int = maxOf(1, Integer.getInteger("rx2.buffer-size", 128))
    }
}
