package disposers

import disposal.Cancelable
import emitter.Emitter
import java.util.concurrent.atomic.AtomicReference

/** Sets cancelables into holders. */
object CancelableHelper {
    /** Sets [cancelable] only if the holder is empty; otherwise it is cancelled at once. */
    @JvmStatic
    fun setOnce(holder: AtomicReference<Cancelable?>, cancelable: Cancelable): Boolean {
        if (holder.compareAndSet(null, cancelable)) {
            return true
        }
        cancelable.cancel()
        return false
    }

    /** Replaces what the holder held, without cancelling the old one. */
    @JvmStatic
    fun replace(holder: AtomicReference<Cancelable?>, cancelable: Cancelable) {
        holder.set(cancelable)
    }

    /** Hands [cancelable] to the emitter, which cancels it when the subscriber goes away. */
    @JvmStatic
    fun setOn(emitter: Emitter, cancelable: Cancelable) {
        emitter.setCancelable(cancelable)
    }
}
