/*
 * Grants leases to one owner at a time and tracks each owner's observer tokens in an identity map.
 * Each successful acquire adds a fresh token and opens a policy session for the returned
 * registration.
 */
package app.audio2

import java.util.IdentityHashMap

internal class LeaseCoordinator {
  private val policy = AudioManagementState.instance
  internal val owners = IdentityHashMap<Any, ObserverSet>()

  @Synchronized
  fun canAcquire(owner: Any): Boolean {
    // True when the map is empty or holds only this owner. Keys compare by identity, not equals.
    return owners.keys.all { it === owner }
  }

  fun acquire(owner: Any): Registration? = synchronized(this) {
    if (!canAcquire(owner)) return@synchronized null
    val entry = owners.getOrPut(owner) { ObserverSet() }
    val token = Any()
    entry.observers.add(token)
    Registration(this, owner, token, policy.openSession())
  }

  companion object {
    val instance = LeaseCoordinator()
  }
}
