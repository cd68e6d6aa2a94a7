/*
 * Applies one boolean to the session's audio intent when invoked. Kind 0 passes it as the copy's
 * first flag and then calls onPublish. Every other kind passes it as the second flag and then
 * reports microphone activity. Both paths build the new intent under the registry's lock, hand it
 * to the backend if one is set, store it and recompute state. They notify the controller only
 * after releasing the lock.
 */
package app.audio2

internal class FlagUpdateAction(
    private val controller: AudioSession,
    private val enabled: Boolean,
    private val kind: Int,
) : () -> Any? {
  override fun invoke(): Any? {
    when (kind) {
      0 -> {
        val desired = enabled
        synchronized(controller.owner.registry) {
          val updated = AudioIntentState.copy(controller.owner.registry.intent, desired, false, 4 or 16 or 64 or 256 or 512)
          // The backend sees the new intent before it is stored. The registry lock is held
          // throughout, so no other intent update interleaves.
          controller.owner.registry.backend?.updateConfig(updated)
          controller.owner.registry.intent = updated
          controller.owner.registry.computeState()
        }
        controller.onPublish(desired)
      }

      else -> {
        val desired = enabled
        synchronized(controller.owner.registry) {
          val updated = AudioIntentState.copy(controller.owner.registry.intent, false, desired, 1 or 16 or 64 or 256 or 512)
          controller.owner.registry.backend?.updateConfig(updated)
          controller.owner.registry.intent = updated
          controller.owner.registry.computeState()
        }
        // State is computed again after the lock is released, so the microphone report reflects
        // the latest stored intent, which may include later updates from other threads.
        val state = controller.owner.registry.computeState()
        // An exception from the listener is swallowed, so the update still completes and returns
        // Unit.
        try {
          controller.onMicrophoneActive(
              state.intent.microphoneCaptureRequested && !state.intent.microphoneMuted
          )
        } catch (_: Throwable) {
        }
      }
    }
    return Unit
  }
}
