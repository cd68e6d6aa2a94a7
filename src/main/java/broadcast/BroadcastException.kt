package broadcast

/** No broadcast receiver matches the intent (sendBroadcastToReceivers). */
class BroadcastException(message: String) : Exception(message)
