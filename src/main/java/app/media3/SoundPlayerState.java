/*
 * Static state for short sound playback. It holds one lazily built SoundPool, the pending
 * MethodChannel results that SoundLoadCompleteListener answers by sample ID, and a main-thread
 * Handler for those answers.
 */
package app.media3;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.MethodChannel;

/**
 * 声音播放
 */
public abstract class SoundPlayerState {
    public static SoundPool soundPool;
    public static AudioManager audioManager;
    public static Context context;
    public static final ConcurrentHashMap<Integer, MethodChannel.Result> pendingResults = new ConcurrentHashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SoundPool getSoundPool() {
        SoundPool current = soundPool;
        if (current != null) {
            return current;
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // At most three streams play at once; beyond that, SoundPool stops a lower-priority stream
        // to start another.
        SoundPool pool = new SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(audioAttributes)
                .build();

        SoundLoadCompleteListener listener = new SoundLoadCompleteListener();
        // The listener is set before the pool is published, so loads started on it report
        // completion to the listener, which answers the pending result for that sample ID.
        pool.setOnLoadCompleteListener(listener);
        soundPool = pool;
        return pool;
    }
}
