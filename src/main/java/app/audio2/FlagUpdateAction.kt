package app.audio2

internal class FlagUpdateAction(
    private val controller: AudioSession,
    private val enabled: Boolean,
    private val kind: Int,
) : () -> Any? {
  override fun invoke(): Any? {
    // Kind 0 sets publishEnabled; any other kind sets microphoneMuted.
    when (kind) {
      0 -> {
        val desired = enabled
        synchronized(controller.core.registry) {
          val updated = controller.core.registry.intent.copy(publishEnabled = desired)
          // The backend sees the new config before the stored intent changes, so if updateConfig
          // throws the intent stays as it was.
          controller.core.registry.backend?.updateConfig(updated)
          controller.core.registry.intent = updated
          controller.core.registry.computeState()
        }
        controller.onPublish(desired)
      }

      else -> {
        val desired = enabled
        synchronized(controller.core.registry) {
          val updated = controller.core.registry.intent.copy(microphoneMuted = desired)
          controller.core.registry.backend?.updateConfig(updated)
          controller.core.registry.intent = updated
          controller.core.registry.computeState()
        }
        // The microphone should be active only when capture is requested and it is not muted.
        val state = controller.core.registry.computeState()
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
