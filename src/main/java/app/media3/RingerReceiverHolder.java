package app.media3;

import android.content.Context;

/**
 * Holds the registered ringer mode receiver and the context it is registered with.
 */
public abstract class RingerReceiverHolder {
    /**
     * Static and shared, so only the receiver from the most recent onListen is kept here.
     */
    public static RingerModeReceiver receiver;
    public static Context context;
}
