/*
 * Closes a group once, then waits on every registered user session's lock. Only the first close
 * call does anything, and a later call returns at once.
 */
package app.audio2

import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class SessionGroup(
    private val registry: SessionRegistry2,
    sendInit: app.audio2.DeviceCallback?,
    sendResult: app.audio2.DeviceCallback?,
) : AutoCloseable {
  private val values = LinkedHashMap<Any, Any>()
  private val members = CopyOnWriteArrayList<Any?>()
  private val closed = AtomicBoolean()

  @Synchronized
  override fun close() {
    // The group is marked closed before members are checked, so a close that throws is not
    // attempted again.
    if (!closed.compareAndSet(false, true)) return
    // No member can be closed here; any registered member makes close fail.
    for (member in members) {
      if (member == null) throw NullPointerException()
      throw ClassCastException()
    }
    members.clear()
    // The session list is copied under the registry lock. Each session lock is then entered and
    // left empty, which blocks until any holder releases it, without holding the registry lock
    // meanwhile.
    for (entry in synchronized(registry) { registry.sessions.values.toList() }) {
      synchronized(entry.lock) {}
    }
  }
}
