package sync

import java.util.concurrent.atomic.AtomicBoolean

/** A flag that can be raised once; [compareAndSet] (false, true) succeeds for one caller only. */
class OnceFlag : AtomicBoolean(false)
