package app.media3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import io.flutter.plugin.common.EventChannel

class RingerModeReceiver(
    private val audioManager: AudioManager,
    private val handler: Handler,
    private val eventSink: EventChannel.EventSink,
) : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    // This is AudioManager.RINGER_MODE_CHANGED_ACTION.
    if (intent?.action == "android.media.RINGER_MODE_CHANGED") {
      val mode = audioManager.ringerMode
      // Same mapping as getRingerMode in AudioMethodHandler.
      val v: Int =
          if (mode == 0) 2
          else if (mode == 1) 1 else 0
      // Posted so the sink is called on the handler's thread (the R8 task of kind 3 did just this).
      handler.post { eventSink.success(v) }
    }
  }
}
