package app.media3;

import android.media.SoundPool;

import io.flutter.plugin.common.MethodChannel;

public final class SoundLoadCompleteListener implements SoundPool.OnLoadCompleteListener {

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Removing the entry means each pending result is answered at most once. A sample ID that
        // is not in the map is ignored.
        MethodChannel.Result result = SoundPlayerState.pendingResults.remove(sampleId);
        if (result == null) {
            return;
        }
        // 回调到主线程
        // A load that succeeded (status 0) answers the sound ID that play takes; a failed one
        // answers -1, as the preload methods do.
        SoundPlayerState.mainHandler.post(() -> {
            result.success(status == 0 ? sampleId : -1);
        });
    }
}
