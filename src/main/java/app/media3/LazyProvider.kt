/*
 * Builds one object per invoke, chosen by kind. Kind 0 returns the activity's audio manager, kinds
 * 1 and 2 return QoE bridges over the activity's secondaryLazy value, kind 3 an IntentDispatcher
 * and kind 4 a SpeechRecorder. Any other kind runs a task on the UI thread and returns Unit.
 */
package app.media3

import android.media.AudioManager
import androidx.camera.core.processing.h_2
import app.channel.QoeBridge
import app.channel.QoeStatsBridge
import app.intent.IntentDispatcher
import com.dorbevex.im.im_app.MainActivity

/**
 * Kinds 1 to 4 build a new object on every invoke; kind 0 returns whatever getSystemService gives
 * for "audio".
 */
class LazyProvider(val activity: MainActivity, val kind: Int) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val audioManager = activity.getSystemService("audio") as AudioManager
                return audioManager
            }
            1 -> {
                // Reading secondaryLazy.value initialises that lazy on first use. The
                // ReceiverDispatcher names MainActivity's no-argument replayPendingShareIntent
                // method.
                return QoeBridge(activity.secondaryLazy.value, ReceiverDispatcher(0, activity, MainActivity::class.java, "replayPendingShareIntent", "replayPendingShareIntent()V", 0, 0))
            }
            2 -> {
                return QoeStatsBridge(activity.secondaryLazy.value)
            }
            3 -> {
                return IntentDispatcher(activity)
            }
            4 -> {
                val speechRecorder = SpeechRecorder(activity)
                return speechRecorder
            }
            else -> {
                // The task is posted to the UI thread and not awaited, so invoke returns Unit at
                // once.
                val task = h_2(5)
                activity.runOnUiThread(task)
                return Unit
            }
        }
    }
}
