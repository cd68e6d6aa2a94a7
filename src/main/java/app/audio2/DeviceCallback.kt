/*
 * Runs one controller action, chosen by kind, when invoked as a no-argument function. Kind 0
 * builds a music task session from the controller's context, owner and support check. Kind 2
 * reports whether the controller may run. Kind 1 and every other kind return the controller's
 * current time value.
 */
package app.audio2

import app.rtc3.WebRtcInitializer
import app.rtc3.ErrorReason
import org.webrtc.SellyRemoteAudioPcm

class DeviceCallback(
    private val controller: AudioSession,
    private val kind: Int,
) : () -> Any? {
  override fun invoke(): Any? {
    when (kind) {
      0 -> {
        return MusicTaskSession(
            controller.appContext,
            controller.owner,
            controller::checkSupport,
        )
      }

      1 -> return controller.currentTimeUs()
      2 -> {
        val supportSnapshot = if (controller.backend == AudioBackend.WEBRTC) {
          // The probe result is cached in webrtcSupport, so WebRTC is initialized and the bridge
          // versions are checked only while that field is null.
          controller.webrtcSupport ?: run {
            val probe = runCatching {
              WebRtcInitializer.ensureInitialized(controller.appContext)
              // Both bridge versions must equal 1. Any exception from initialization or the
              // version calls is treated as unsupported.
              SellyRemoteAudioPcm.getBridgeVersion() == 1 &&
                  SellyRemoteAudioPcm.getDecodeEvidenceBridgeVersion() == 1
            }
            (if (probe.isFailure) false else probe.getOrThrow()).also { controller.webrtcSupport = it }
          }
        } else {
          false
        }
        // A closed controller yields INVALID_STATE even when support is missing. Otherwise,
        // disabled or unsupported yields UNSUPPORTED.
        val failure = when {
          controller.closed.get() -> ErrorReason.INVALID_STATE
          !controller.enabled || !supportSnapshot -> ErrorReason.UNSUPPORTED
          controller.backend == AudioBackend.WEBRTC -> null
          else -> null
        }
        // Only whether a reason was found is returned, so true means the controller is open,
        // enabled and supported.
        return failure == null
      }

      else -> return controller.currentTimeUs()
    }
  }
}
