package androidx.camera.core.processing;

import android.media.SoundPool;

import java.util.Iterator;
import java.util.Map;

import app.media3.SoundPoolManager;
import app.media3.Tone;

/**
 * The app's own posted two-int task (R8 placed it in CameraX's package); the kind picks the job.
 * Kind 1 handles a call-tone sound's load result on the main thread: a loaded sound is recorded,
 * and a tone that was asked to play while it loaded is played now.
 */
public final class m implements Runnable {
    public final Object target;
    public final int first;
    public final int second;
    public final int kind;

    public m(Object target, int first, int second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                SoundPoolManager player = (SoundPoolManager) target;
                int soundId = first;
                // A nonzero status is a failed load: the sound is not recorded as loaded.
                if (second != 0) {
                    return;
                }
                player.loadedSoundIds.add(soundId);
                // The tone whose sound this is: the first entry of soundIds with this id.
                Tone tone = null;
                Iterator iterator = player.soundIds.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (((Number) entry.getValue()).intValue() == soundId) {
                        tone = (Tone) entry.getKey();
                        break;
                    }
                }
                // Only a tone still waiting is played; removing it first keeps a repeated result
                // from playing it twice.
                if (tone == null || !player.pendingTones.remove(tone)) {
                    return;
                }
                SoundPool pool = player.soundPool;
                float volume = tone.getVolume();
                // Same volume left and right, priority 1, the tone's loop count, normal rate.
                int streamId = pool.play(soundId, volume, volume, 1, tone.getLoop(), 1.0f);
                player.streamIds.put(tone, streamId);
                return;
            }
            default:
                throw new IllegalStateException("m kind " + kind);
        }
    }
}
