package app.media3;

import android.media.SoundPool;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Linked collections keep insertion order. The tag argument is not stored.
 */
public final class SoundPoolManager {
    public final SoundPool soundPool;
    public final LinkedHashMap soundIds;
    public final LinkedHashMap pendingUrls;
    public final LinkedHashSet loadedSoundIds;
    public final LinkedHashSet playingStreamIds;

    public SoundPoolManager(String tag, SoundPool pool) {
        this.soundPool = pool;
        this.soundIds = new LinkedHashMap();
        this.loadedSoundIds = new LinkedHashSet();
        this.playingStreamIds = new LinkedHashSet();
        this.pendingUrls = new LinkedHashMap();
    }
}
