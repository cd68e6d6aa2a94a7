package rb

import android.os.Messenger
import android.util.SparseArray
import h6.RequestException
import java.util.concurrent.ScheduledExecutorService

/**
 * Stand-in: the state of play-services-cloud-messaging's messenger connection (obfuscated and
 * package-private in the library) that its posted bind and timeout tasks read. state: 0 idle,
 * 1 binding, 2 connected, 3 unbinding, 4 failed.
 */
class RequestConnection(@JvmField val owner: Client) {
    @JvmField
    var state = 0

    @JvmField
    var messenger: Messenger? = null

    /** Requests sent and waiting for their reply, by request id. */
    @JvmField
    val pending = SparseArray<PendingRequest>()

    /** Fails every waiting request with [message]; the connection ends. */
    fun fail(message: String?) {
        state = 4
        for (i in 0 until pending.size()) {
            pending.valueAt(i).reject(RequestException(message, null))
        }
        pending.clear()
    }

    /** A connected connection with no request waiting is let go. */
    fun releaseIfIdle() {
        if (state == 2 && pending.size() == 0) {
            state = 3
            messenger = null
        }
    }

    /** The client the connection belongs to, with the executor its tasks run on. */
    class Client(@JvmField val executor: ScheduledExecutorService)
}
