/*
 * Sound pool load-complete listener that branches on kind. Kind 0 passes the result to
 * NotificationCallService. Kind 1 posts it to the main handler of SoundPlayers. Any other kind
 * finds the matching sample in a SoundPlayer and updates its state.
 */
package com.dorbevex.im.im_app.push.call;

import android.media.SoundPool;

import androidx.camera.core.processing.m;

import java.util.Iterator;
import java.util.Objects;

import app.media3.SoundPoolManager;
import app.media3.SoundPlayers;

import camera.selection.SoundPlayer;
import camera.selection.SoundSample;

/** Listener for SoundPool load completion; the handling depends on the kind. */
public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final int kind;
    public final Object target;

    public SoundLoadListener(Object element, int kind) {
        this.kind = kind;
        this.target = element;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        SoundSample readySample = null;
        switch (this.kind) {
            case 0:
                NotificationCallService.onRingSoundLoaded((NotificationCallService) this.target, soundPool, soundId, status);
                return;
            case 1:
                SoundPoolManager soundPoolManager = (SoundPoolManager) this.target;
                // Posting to mainHandler means the manager handles the result on that handler's
                // thread instead of on the sound pool's callback thread.
                SoundPlayers.mainHandler.post(new m(soundPoolManager, soundId, status, 1));
                return;
            default:
                SoundPlayer soundPlayer = (SoundPlayer) this.target;
                // Only the first sample whose soundId matches is handled; the loop returns right
                // after it, and it also returns if no sample matches.
                Iterator it = soundPlayer.samples.iterator();
                while (true) {
                    if (it.hasNext()) {
                        SoundSample message = (SoundSample) it.next();
                        if (message.soundId == soundId) {
                            synchronized (message) {
                                // A nonzero status means the load failed, so the sample goes back
                                // to state 0 with soundId 0, which is treated as no loaded sound.
                                if (status != 0) {
                                    message.state = 0;
                                    message.soundId = 0;
                                    Objects.toString(message.source);
                                    return;
                                }
                                int state = message.state;
                                // Both states 1 and 2 become 3, but only a sample that was in
                                // state 2 is passed on to be played. Example: state 2 with status
                                // 0 becomes 3 and reaches onSampleLoaded, and any other state
                                // keeps its value.
                                if (state == 1) {
                                    message.state = 3;
                                } else if (state != 2) {
                                    Objects.toString(message.source);
                                } else {
                                    message.state = 3;
                                    readySample = message;
                                }
                            }
                            // onSampleLoaded is called after the lock on the sample is released,
                            // so the player does not run while holding that sample's monitor.
                            if (readySample != null) {
                                soundPlayer.onSampleLoaded(readySample);
                                return;
                            }
                            return;
                        }
                    } else {
                        return;
                    }
                }
        }
    }
}
