package app.media3;

import android.app.Activity;
import android.view.ViewTreeObserver;

import com.dorbevex.im.im_app.SplashActivity;

/**
 * Reacts only to the first draw of the splash view tree. It marks itself drawn and posts a
 * runnable to the decor view, carrying the activity and this listener. Later draws return at once.
 */
public final class SplashDrawListener implements ViewTreeObserver.OnDrawListener {
    public boolean drawn;
    public final SplashActivity activity;

    public SplashDrawListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDraw() {
        // The flag keeps repeated onDraw callbacks from posting the runnable again.
        if (drawn) return;
        drawn = true;
        Activity a = activity;
        a.getWindow().getDecorView().post(new io.sentry.cache.f_2(21, a, this));
    }
}
