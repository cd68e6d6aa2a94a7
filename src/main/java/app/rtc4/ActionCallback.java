/*
 * Adapts a VideoSourceBridge callback to a no-argument function. Kind 0 forwards to the bridge's
 * frame listener and any other kind forwards to its release hook. Both fields are read when invoke
 * runs, so a listener set or cleared after construction is honoured. A null listener makes the
 * call do nothing.
 */
package app.rtc4;

import callbacks.ReleaseHook;

public final class ActionCallback implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final VideoSourceBridge owner;

    public ActionCallback(VideoSourceBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        VideoSourceBridge owner = this.owner;
        switch (kind) {
            case 0: {
                kotlin.jvm.functions.Function0 frameStopCallback = owner.frameListener;
                if (frameStopCallback != null) {
                    frameStopCallback.invoke();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                ReleaseHook releaseCallback = owner.releaseCallback;
                if (releaseCallback != null) {
                    releaseCallback.invoke();
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
