/*
 * Streams the ringer mode to Flutter. onListen registers a ringer-change receiver through the
 * context in RingerReceiverHolder, then sends the current mode at once as 2 for silent, 1 for
 * vibrate and 0 otherwise. The receiver is kept in RingerReceiverHolder so onCancel can unregister
 * it. When no context is held there, nothing is registered but the current mode is still sent.
 */
package app.media3;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

public final class RingerModeStreamHandler implements EventChannel.StreamHandler {

    public final AudioManager audioManager;

    public RingerModeStreamHandler(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public void onListen(Object args, EventChannel.EventSink events) {
        if (events == null) {
            return;
        }
        //注册广播接收者
        Handler handler = new Handler(Looper.getMainLooper());
        RingerModeReceiver ringerModeReceiver = new RingerModeReceiver(audioManager, handler, events);
        RingerReceiverHolder.receiver = ringerModeReceiver;
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);

        // From Android 13 the receiver is registered as not exported, so other apps cannot send to
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (RingerReceiverHolder.context != null) {
                RingerReceiverHolder.context.registerReceiver(ringerModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        } else {
            if (RingerReceiverHolder.context != null) {
                RingerReceiverHolder.context.registerReceiver(ringerModeReceiver, filter);
            }
        }

        // 立即发送当前模式
        int currentMode = audioManager.getRingerMode();
        int mode;
        switch (currentMode) {
            case AudioManager.RINGER_MODE_SILENT:
                mode = 2;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                mode = 1;
                break;
            default:
                mode = 0;
        }
        events.success(mode);
    }

    @Override
    public void onCancel(Object args) {
        if (RingerReceiverHolder.receiver != null) {
            RingerModeReceiver receiver = RingerReceiverHolder.receiver;
            // The holder is cleared first, so the receiver is dropped even if unregistering
            // throws. An IllegalArgumentException, which is thrown for a receiver that was never
            // registered, is ignored.
            RingerReceiverHolder.receiver = null;
            try {
                if (RingerReceiverHolder.context != null) {
                    RingerReceiverHolder.context.unregisterReceiver(receiver);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
