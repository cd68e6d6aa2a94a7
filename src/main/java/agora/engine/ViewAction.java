/*
 * Runs one of three actions on a LiveStreamPlatformView, chosen by mode, and returns Unit. Mode 0
 * tells the countdown view whether the container has a non-zero size, then reapplies the
 * transform. Mode 1 cancels any running texture view animation. Every other mode only reapplies
 * the transform with 0 and false.
 */
package agora.engine;

import kotlin.Unit;

public final class ViewAction implements kotlin.jvm.functions.Function0 {

    public final int mode;

    public final LiveStreamPlatformView owner;

    @Override
    public Object invoke() {
        return switch (mode) {
            case 0 -> {
                var view = this.owner;

                var width = view.container.getWidth();
                // A viewport counts as available only when both width and height are positive;
                // 300×0, for example, gives false.
                var available = width > 0 && view.container.getHeight() > 0;

                view.countdownView.setViewportAvailable(available);
                view.applyTransform(0L, false);

                yield Unit.INSTANCE;
            }
            case 1 -> {
                owner.textureView.animate().cancel();
                yield Unit.INSTANCE;
            }
            default -> {
                this.owner.applyTransform(0L, false);
                yield Unit.INSTANCE;
            }
        };
    }


    public ViewAction(LiveStreamPlatformView owner, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

}
