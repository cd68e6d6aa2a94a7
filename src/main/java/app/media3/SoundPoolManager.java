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
    /** Tone to the stream id of its last play, for stop. */
    public final LinkedHashMap streamIds;
    public final LinkedHashSet loadedSoundIds;
    /** Tones asked to play while their sound was still loading. */
    public final LinkedHashSet pendingTones;

    public SoundPoolManager(String tag, SoundPool pool) {
        this.soundPool = pool;
        this.soundIds = new LinkedHashMap();
        this.loadedSoundIds = new LinkedHashSet();
        this.pendingTones = new LinkedHashSet();
        this.streamIds = new LinkedHashMap();
    }
}
