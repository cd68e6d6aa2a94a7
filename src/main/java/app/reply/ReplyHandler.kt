package app.reply

import android.util.Log

/**
 * Static reply sinks that MultiFieldRecord kinds 1 to 4 refer to. No caller shows what the reply
 * values are, so [handle] only logs the reply and [consume] drops it.
 */
object ReplyHandler {
    @JvmStatic
    fun handle(reply: Any?) {
        Log.d("ReplyHandler", "reply: $reply")
    }

    @JvmStatic
    fun consume(reply: Any?) {
        // The reply is not needed by anyone; it is taken and dropped.
    }
}
