package holders

import disposal.Cancelable
import java.util.concurrent.atomic.AtomicReference

/** Holds the upstream cancelable of an observer. */
open class ObserverHolder : AtomicReference<Cancelable?>()
