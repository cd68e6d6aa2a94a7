/*
 * Runnable for RtcSession that posts an SdpMapper(7) through postWithGeneration on the listener's
 * delegate. The constructor used sets the kind: 0 for (owner, tag, time) and 1 for (owner, force,
 * flag, tag). Both kinds take the same path. The listener is read when the task runs, not when it
 * is built, and a null listener makes the run do nothing.
 */
package app.rtc4;

import app.bridge2.DelegatingAdapter;
import kotlin.jvm.functions.Function1;
import app.rtc2.SdpMapper;
import session.RtcSession;

public final class ReleaseTask implements Runnable {
    public final int kind;
    public final RtcSession owner;

    public ReleaseTask(RtcSession owner, String tag, long time) {
        this.kind = 0;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        RtcSession owner = this.owner;
        switch (kind) {
            case 0: {
                DelegatingAdapter listener = owner.listener;
                if (listener != null) {
                    // A delegate of any other type than app.rtc3.RtcSession fails here with
                    // ClassCastException.
                    app.rtc3.RtcSession.postWithGeneration((app.rtc3.RtcSession) listener.delegate, (Function1) new SdpMapper(7));
                }
                return;
            }
            default: {
                DelegatingAdapter listener2 = owner.listener;
                if (listener2 != null) {
                    app.rtc3.RtcSession.postWithGeneration((app.rtc3.RtcSession) listener2.delegate, (Function1) new SdpMapper(7));
                }
                return;
            }
        }
    }

    public ReleaseTask(RtcSession owner, boolean force, boolean flag, String tag) {
        this.kind = 1;
        this.owner = owner;
    }
}
