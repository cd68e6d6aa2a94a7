package app.codec

import java.util.concurrent.Executor

/** Network type watcher whose CONNECTIVITY_CHANGE receiver (SystemBroadcastReceiver kind 0) hands work to [receiver]. */
class DispatchHolder(@JvmField val receiver: Executor)
