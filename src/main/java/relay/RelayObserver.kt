package relay

import disposal.Cancelable
import java.util.concurrent.atomic.AtomicReference

/** Holds the upstream cancelable of a relaying observer. */
open class RelayObserver : AtomicReference<Cancelable?>()
