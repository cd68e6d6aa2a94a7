/*
 * Runnable that carries a target object and two ints and routes them by kind when run. Kinds 0, 3,
 * and 4 or above forward both ints to a static helper of SurfaceEdge, SurfaceTextureHelper or
 * SurfaceViewRenderer. Kind 2 answers a Flutter MethodChannel result, and kind 1 plays a sound
 * through a SoundPool once a matching key is found. The state kind 1 uses lives in the e_2 target:
 * its pool a, collection c, map b, collection d and map e.
 */
package androidx.camera.core.processing;

import android.media.SoundPool;

import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.Map;

import app.media3.d_2;
import app.media3.e_2;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

/**
 * Generic two-int dispatch runnable; the kind selects which callback receives the two ints.
 * kind 2: invokes MethodChannel.Result.success based on code (0 -> result, else -> -1)
 */
public final class DispatchRunnable2 implements Runnable {
    public final int first;
    public final int kind;
    public final Object target;
    public final int second;

    public DispatchRunnable2(Object target, int first, int second, int kind) {
        this.kind = kind;
        this.first = first;
        this.target = target;
        this.second = second;
    }

    /**
     * Fixes kind at 2 and stores code as the first int and soundId as the second, which run
     * reports through success.
     */
    public DispatchRunnable2(int code, MethodChannel.Result result, int soundId) {
        this.kind = 2;
        this.first = code;
        this.target = result;
        this.second = soundId;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int a = this.first;
        int b = this.second;
        Object target = this.target;
        switch (kind) {
            case 0:
                SurfaceEdge.c((SurfaceEdge) target, a, b);
                return;
            case 1:
                e_2 soundPopolManager = (e_2) target;
                e_2 soundPools = l8.f_2.a;
                // Kind 1 acts only when the second int is 0; any other value leaves the target
                // unchanged.
                if (b != 0) {
                    return;
                }

                // The first int is added to c before the lookup, so it stays recorded even when no
                // key matches.
                soundPopolManager.c.add(a);

                // 查找与该声音 ID 对应的键
                Iterator iterator = soundPopolManager.b.entrySet().iterator();
                Object found;
                // Linear scan of map b for the first entry whose value equals the first int. With
                // duplicate values the first in iteration order wins, and an empty map leaves
                // found null. For example, with entries k1 to 5 and k2 to 7 and a first int of 7,
                // k2 is chosen.
                while (true) {
                    if (!iterator.hasNext()) {
                        found = null;
                        break;
                    }
                    found = iterator.next();
                    Map.Entry entry = (Map.Entry) found;
                    if (((Number) entry.getValue()).intValue() == a) {
                        break;
                    }
                }
                Map.Entry entry = (Map.Entry) found;
                d_2 soundKey;
                if (entry != null) {
                    soundKey = (d_2) entry.getKey();
                } else soundKey = null;

                if (soundKey == null) {
                    return;
                }

                // A key is played only if it was still in d, and removing it there stops the same
                // key from playing again unless it is put back.
                if (!soundPopolManager.d.remove(soundKey)) {
                    return;
                }

                // 立即播放
                SoundPool pool = soundPopolManager.a;
                int soundId = a;
                float volume = soundKey.d;
                // SoundPool.play receives the key's volume for both left and right, priority 1,
                // soundKey.c as the loop count and a normal rate of 1.0.
                int streamId = pool.play(soundId, volume, volume, 1, soundKey.c, 1.0F);
                // The returned stream id is stored under the key in e.
                soundPopolManager.e.put(soundKey, streamId);
                return;
            case 2:
                MethodChannel.Result result = (MethodChannel.Result)target;
                if (a == 0) {
                    result.success(b);
                    return;
                }
                result.success(-1);
                return;
            case 3:
                SurfaceTextureHelper.f((SurfaceTextureHelper)target, a, b);
                return;
            default:
                SurfaceViewRenderer.a((SurfaceViewRenderer)target, a, b);
                return;
        }
    }
}
