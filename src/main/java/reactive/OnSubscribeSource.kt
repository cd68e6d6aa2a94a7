package reactive

import emitter.Emitter

/** Starts work for a new subscriber, reporting through its emitter. */
fun interface OnSubscribeSource {
    fun enqueue(emitter: Emitter)
}
