package app.audio2

import java.util.IdentityHashMap

internal class LeaseCoordinator {
  private val policy = AudioManagementState.instance
  private val holders = IdentityHashMap<Any, ObserverSet>()

  @Synchronized
  fun canAcquire(owner: Any): Boolean {
    // The lease is free when there are no holders or when the only holder is this same owner,
    // compared by identity.
    return holders.keys.all { it === owner }
  }

  fun acquire(owner: Any): Registration? = synchronized(this) {
    if (!canAcquire(owner)) return@synchronized null
    val entry = holders.getOrPut(owner) { ObserverSet() }
    // Each acquire adds a fresh token, so one owner can hold several registrations at once.
    val token = Any()
    entry.tokens.add(token)
    Registration(this, owner, token, policy.openSession())
  }

  companion object {
    val instance = LeaseCoordinator()
  }
}
