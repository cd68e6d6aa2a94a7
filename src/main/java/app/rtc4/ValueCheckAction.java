package app.rtc4;

import app.rtc3.ConfigClient;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/** Checks an epoch against the call (kinds 0 and 1) or refetches the config client when its epoch still matches. */
public final class ValueCheckAction implements Function0 {
    public final int kind;
    public final long epoch;
    public final Object target;

    public ValueCheckAction(long epoch, ConfigClient configClient) {
        // This constructor fixes kind 2, the config client path.
        this.kind = 2;
        this.epoch = epoch;
        this.target = configClient;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(((RtcCallCore) this.target).restoreCameraAfterScreen(this.epoch));
            case 1:
                return Boolean.valueOf(((RtcCallCore) this.target).restoreCameraAfterScreen(this.epoch));
            default:
                ConfigClient configClient = (ConfigClient) this.target;
                // The fetch runs only if no newer request epoch has replaced this one. A stale
                // epoch returns Unit and leaves the client untouched.
                if (this.epoch == configClient.requestEpoch) {
                    configClient.timeoutTask = null;
                    configClient.fetch();
                }
                return Unit.INSTANCE;
        }
    }

    public ValueCheckAction(RtcCallCore rtcCallCore, long epoch, int kind) {
        this.kind = kind;
        this.target = rtcCallCore;
        this.epoch = epoch;
    }
}
