/*
 * Closes one user's session. The session first drops itself from the registry if it is still
 * mapped, then takes out its owned resource under its own lock, then releases that resource
 * according to its type.
 */
package app.audio2

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

internal class UserSession(
    val registry: SessionRegistry2,
    val userId: String,
    generation: Long,
    initialLock: () -> Any?,
) : AutoCloseable {
  private var release: ResourceHandle? = null
  private var transform: Long = 0L
  val lock = SessionLock()

  override fun close() {
    synchronized(registry) {
      // The identity check keeps a newer session with the same id, already stored by openSession,
      // from being removed.
      if (registry.sessions[userId] === this) registry.sessions.remove(userId)
      synchronized(this) {}
    }
    val setup = synchronized(this) {
      // transform is bumped and release is cleared in one locked step, so a later close finds null
      // and skips the release.
      transform += 1L
      val channel = release
      release = null
      channel
    }
    // Branch order matters: an AutoCloseable is closed, and only other executors reach the
    // shutdown path. A resource of any other non-null type throws IllegalArgumentException.
    when (val ownedSetup = setup) {
      null -> Unit
      is AutoCloseable -> ownedSetup.close()
      is ExecutorService -> if (ownedSetup !== ForkJoinPool.commonPool()) {
        if (!ownedSetup.isTerminated) {
          ownedSetup.shutdown()
          var interrupted = false
          while (!ownedSetup.isTerminated) {
            try {
              ownedSetup.awaitTermination(1, TimeUnit.DAYS)
            } catch (_: InterruptedException) {
              // On the first interrupt, shutdownNow is called. The loop keeps waiting until
              // termination, and the thread's interrupt flag is restored afterward.
              if (!interrupted) {
                ownedSetup.shutdownNow()
                interrupted = true
              }
            }
          }
          if (interrupted) Thread.currentThread().interrupt()
        }
      }

      else -> throw IllegalArgumentException()
    }
    // Entering the lock with empty bodies waits until any thread holding it releases it.
    synchronized(lock) {}
    synchronized(lock) {}
  }
}
