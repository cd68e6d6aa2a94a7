/*
 * Answers Flutter method-channel calls about device audio, with kind choosing the query set: 0
 * serves ringer queries, any other value background playback. Unrecognised method names get
 * notImplemented.
 */
package app.media3

import android.media.AudioManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** [kind] 0 answers ringer queries, any other value background audio queries. */
class AudioMethodHandler(
    private val audioManager: AudioManager,
    private val kind: Int,
) : MethodChannel.MethodCallHandler {

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (kind) {
      0 -> if (call.method == "isSilentMode") {
        val mode = audioManager.ringerMode
        // Vibrate mode counts as silent too.
        result.success(mode == 1 || mode == 0)
      } else {
        if (call.method == "getRingerMode") {
          val mode = audioManager.ringerMode
          // Reverses the platform numbering: silent (0) becomes 2, vibrate stays 1, and normal (2)
          // or any other value becomes 0.
          val v: Int =
              if (mode == 0) 2
              else if (mode == 1) 1 else 0
          result.success(v)
        } else {
          result.notImplemented()
        }
      }

      else -> if (call.method == "isBackgroundAudioPlaying") {
        result.success(audioManager.isMusicActive)
      } else {
        result.notImplemented()
      }
    }
  }
}
