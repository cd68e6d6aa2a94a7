package k;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's own merged posted task (R8 placed it in package k); the kind picks the job. Kind 1 is
 * the profile installer's delayed write: it writes the app's profile on a one-thread executor that
 * lets its thread go when idle, off the main thread.
 */
public final class m implements Runnable {
    public final Object target;
    public final int kind;

    public m(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                Context context = (Context) target;
                ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
                executor.execute(() -> ProfileInstaller.writeProfile(context));
                return;
            }
            default:
                throw new IllegalStateException("m kind " + kind);
        }
    }
}
