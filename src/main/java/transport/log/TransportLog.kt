package transport.log

import com.google.android.datatransport.runtime.logging.Logging

/** Log lines of the CCT upload, written through datatransport's own logger. */
object TransportLog {
    /** The request could not be sent; the caller answers with an error status. */
    @JvmStatic
    fun logFailure(tag: String) {
        Logging.e(tag, "Couldn't send the request", null)
    }

    @JvmStatic
    fun debug(tag: String, message: String, arg: Any?) {
        Logging.d(tag, message, arg)
    }
}
