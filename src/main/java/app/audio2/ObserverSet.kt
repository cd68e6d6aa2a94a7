/*
 * Identity-based set: equal but distinct objects are kept as separate observers.
 */
package app.audio2

import java.util.Collections
import java.util.IdentityHashMap

internal class ObserverSet {
    val observers: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
}
