/*
 * Android 14 screen-capture callback that forwards each capture to Flutter by sending true on
 * ScreenshotObserverHandler's event sink, which SinkStreamHandler sets and clears.
 */
package app.media3;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dorbevex.im.im_app.MainActivity;

// 只在 Android 14+ 使用
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public final class ScreenCaptureListener implements Activity.ScreenCaptureCallback {
    public final MainActivity activity;

    public ScreenCaptureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScreenCaptured() {
        // 通知 Flutter
        activity.runOnUiThread(() -> {
            // This runs on the UI thread, where a Flutter event sink must be called. The sink is
            // read here, so a cancel before this point means nothing is sent.
            io.flutter.plugin.common.EventChannel.EventSink sink = ScreenshotObserverHandler.eventSink;
            if (sink != null) {
                sink.success(true);
            }
        });
    }
}
