package events

import android.os.Handler

/**
 * Hands events to [listener] on [handler]'s thread. Without a handler nothing is delivered
 * (callers check [handler] before posting).
 */
class EventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: ((Long) -> Unit)?)
