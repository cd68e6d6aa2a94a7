/*
 * Keeps one open session per user id and numbers each new session with a rising generation.
 */
package app.audio2

import java.util.LinkedHashMap

public class SessionRegistry2 {
  private var generationCounter = 0L
  internal val sessions = LinkedHashMap<String, UserSession>()

  internal fun openSession(userId: String, initialLock: () -> Any?): UserSession {
    val nextEntry = synchronized(this) {
      generationCounter += 1L
      val entry = UserSession(this, userId, generationCounter, initialLock)
      entry to sessions.put(userId, entry)
    }
    // The replaced session is closed outside the registry lock. Its close reacquires that lock and
    // removes itself only if it is still the mapped entry.
    nextEntry.second?.close()
    return nextEntry.first
  }
}
