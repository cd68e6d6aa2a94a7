package io.flutter.plugins.googlesignin;

import app.rtc4.PeerConnectionSession;
import app.rtc4.RtcCallCore;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The app's own merged callback (R8 placed it in the google_sign_in plugin's package), run with a
 * peer's acquired connection. Kind 2 puts the core's local video track on the peer's video sender
 * when sending, and takes it off otherwise.
 */
public final class d_2 implements Function1<Object, Object> {
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public d_2(int kind, Object first, Object second, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public Object invoke(Object connection) {
        switch (kind) {
            case 2:
                ((PeerConnectionSession) first).applyVideoSending((RtcCallCore) second, flag);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("d_2 kind " + kind);
        }
    }
}
