package agora.engine;

import al.y;

public final class ViewAction implements ql.a_2 {

    public final int mode;

    public final LiveStreamPlatformView owner;

    @Override
    public Object invoke() {
        return switch (mode) {
            case 0 -> {
                var view = this.owner;

                var width = view.container.getWidth();
                // The viewport counts as available only when both width and height are positive.
                var available = width > 0 && view.container.getHeight() > 0;

                view.countdownView.setViewportAvailable(available);
                view.applyTransform(0L, false);

                yield y.a;
            }
            // Stops any running texture animation so it can't overwrite later transforms.
            case 1 -> {
                owner.textureView.animate().cancel();
                yield y.a;
            }
            // Every mode other than 0 and 1 just reapplies the transform immediately.
            default -> {
                this.owner.applyTransform(0L, false);
                yield y.a;
            }
        };
    }


    public ViewAction(LiveStreamPlatformView owner, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

}
