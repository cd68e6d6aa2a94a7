/*
 * Closes its registration at most once, checking a shared flag under the core's lock so that
 * repeated close calls do nothing.
 */
package app.audio2

import kotlin.jvm.internal.Ref

public class LeaseHandle internal constructor(
    private val core: MediaSessionCore,
    closed: Ref.BooleanRef,
    private val registration: Registration,
) : AutoCloseable {
  private val closed: Ref.BooleanRef = closed

  override public fun close() {
    synchronized(core) {
      if (closed.element) return
      closed.element = true
      registration.close()
    }
  }
}
