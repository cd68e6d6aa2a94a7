package app.media3;

import com.bumptech.glide.manager.ConnectivityMonitor;

/**
 * All callbacks are empty, so no connectivity change is ever watched or acted on.
 */
public final class NoOpConnectivityMonitor implements ConnectivityMonitor {

    @Override
    public void onStart() {
        // no op absolutely
    }

    @Override
    public void onStop() {
        // no op absolutely
    }

    @Override
    public void onDestroy() {
        // no op absolutely
    }
}
