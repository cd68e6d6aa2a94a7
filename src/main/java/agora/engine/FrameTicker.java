/*
 * A Choreographer callback with two modes. Mode 0 redraws a CountdownView: each frame it samples
 * the timer at elapsedRealtime, invalidates the view, and posts itself again while time remains.
 * It stops when the view is not running or the sample is null. Mode 1 ignores the frame time and,
 * on the main looper, posts a k.m built from the context after a randomized delay.
 */
package agora.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;

public final class FrameTicker implements Choreographer.FrameCallback {


    public final int mode;

    public final Object target;


    @Override
    public void doFrame(long unused) {
        if (mode == 0) {
            var target = (CountdownView) this.target;
            if (!target.running) return;

            var sample = target.timerState.sampleAt(SystemClock.elapsedRealtime());
            if (sample == null) return;

            target.invalidate();
            if (sample.remainingMs > 0L) {
                target.choreographer.postFrameCallback(target.frameCallback);
            }
        } else if (mode == 1) {
            var target = (Context) this.target;
            var handler = Handler.createAsync(Looper.getMainLooper());
            // max(1000, 1) is 1000, so the jitter is 0 to 999 and the delay falls between 5000 and
            // 5999 ms.
            var bound = Math.max(1000, 1);
            var jitter = new Random().nextInt(bound);
            handler.postDelayed(
                    new k.m(target, 1),
                    jitter + 5000);
        }
    }

    /**
     * The initializer argument is not stored; only the context is kept.
     */
    public FrameTicker(ProfileInstallerInitializer target, Context context) {
        super();
        this.mode = 1;
        this.target = context;
    }

    public FrameTicker(CountdownView target) {
        super();
        this.mode = 0;
        this.target = target;
    }
}
