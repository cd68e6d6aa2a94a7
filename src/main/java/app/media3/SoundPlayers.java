package app.media3;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.dorbevex.im.im_app.push.call.SoundLoadListener;

/**
 * Process-wide state of the call tone channel ("app/call_sound"): one player for in-call audio
 * and one for media audio, each built on first use and dropped on release.
 */
public abstract class SoundPlayers {
    public static Context appContext;
    public static SoundPoolManager callPlayer;
    public static SoundPoolManager mediaPlayer;
    /** Load results are handled here, on the main thread. */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Builds a pool playing with the given attributes; its load results go to the new player. */
    public static SoundPoolManager createPlayer(String tag, AudioAttributes attributes) {
        SoundPool pool = new SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(attributes)
                .build();
        SoundPoolManager player = new SoundPoolManager(tag, pool);
        pool.setOnLoadCompleteListener(new SoundLoadListener(player, 1));
        return player;
    }
}
