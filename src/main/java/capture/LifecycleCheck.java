/*
 * A no-argument function that reports why a ScreenController cannot proceed, returning an
 * ErrorReason, or null when the check passes.
 */
package capture;

import kotlin.jvm.functions.Function0;

import app.rtc3.ErrorReason;

import app.audio2.MediaSessionCore;

public final class LifecycleCheck implements Function0 {
    public final ScreenController owner;

    public final int kind;
    public LifecycleCheck(ScreenController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;

        Object result;
        switch (kind) {
            case 0:
        // Kind 0 gives INVALID_STATE if the owner is released, and otherwise null.
        result = this.owner.released
                ? ErrorReason.INVALID_STATE
                : !Boolean.TRUE.booleanValue() ? ErrorReason.UNSUPPORTED : null;
        break;
            default: {
        MediaSessionCore core = this.owner.sessionCore;
        boolean acquired;
        // Any other kind asks the shared LeaseCoordinator whether the owner's session core can be
        // acquired, holding the core's monitor during the query, and maps a refusal to
        // RESOURCE_BUSY.
        synchronized (core) {
            acquired = app.audio2.LeaseCoordinator.Companion.getInstance().canAcquire(core);
        }
        result = acquired ? null : ErrorReason.RESOURCE_BUSY;
            }
    }

            return result;
    }
}
