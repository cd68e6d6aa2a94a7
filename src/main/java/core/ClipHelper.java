package core;

import android.graphics.RectF;

/**
 * Drags the clip window of the picture editor. A touch near an edge or corner moves those edges,
 * a touch inside moves the whole window; the window never leaves the image and never gets smaller
 * than {@link #minSize}.
 */
public final class ClipHelper {

    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;
    private static final int MOVE = 16;

    /** The area the clip window must stay in. */
    public final RectF bounds = new RectF();

    /** How far from an edge a touch still takes it, in view pixels. */
    public float touchSlop = 48f;

    /** Smallest width and height of the clip window, in view pixels. */
    public float minSize = 64f;

    private RectF window;

    private int edges;

    private float lastX;

    private float lastY;

    /** Makes {@code imageFrame} the limit and opens {@code clipFrame} over all of it. */
    public void reset(RectF imageFrame, RectF clipFrame) {
        bounds.set(imageFrame);
        clipFrame.set(imageFrame);
        window = clipFrame;
        edges = 0;
    }

    /** Starts a drag at (x, y); false when the point takes no edge and lies outside the window. */
    public boolean start(float x, float y) {
        edges = 0;
        if (window == null) {
            return false;
        }
        if (Math.abs(x - window.left) <= touchSlop) {
            edges |= LEFT;
        } else if (Math.abs(x - window.right) <= touchSlop) {
            edges |= RIGHT;
        }
        if (Math.abs(y - window.top) <= touchSlop) {
            edges |= TOP;
        } else if (Math.abs(y - window.bottom) <= touchSlop) {
            edges |= BOTTOM;
        }
        // A side edge is taken only within the window's height, a top or bottom edge only within its width.
        boolean level = y >= window.top - touchSlop && y <= window.bottom + touchSlop;
        boolean aligned = x >= window.left - touchSlop && x <= window.right + touchSlop;
        if (!level) {
            edges &= ~(LEFT | RIGHT);
        }
        if (!aligned) {
            edges &= ~(TOP | BOTTOM);
        }
        if (edges == 0 && window.contains(x, y)) {
            edges = MOVE;
        }
        lastX = x;
        lastY = y;
        return edges != 0;
    }

    /** Moves the taken edges to follow the drag to (x, y). */
    public void drag(float x, float y) {
        if (window == null || edges == 0) {
            return;
        }
        float dx = x - lastX;
        float dy = y - lastY;
        lastX = x;
        lastY = y;
        if (edges == MOVE) {
            dx = Math.max(bounds.left - window.left, Math.min(bounds.right - window.right, dx));
            dy = Math.max(bounds.top - window.top, Math.min(bounds.bottom - window.bottom, dy));
            window.offset(dx, dy);
            return;
        }
        float min = Math.min(minSize, Math.min(bounds.width(), bounds.height()));
        if ((edges & LEFT) != 0) {
            window.left = Math.max(bounds.left, Math.min(window.right - min, window.left + dx));
        }
        if ((edges & RIGHT) != 0) {
            window.right = Math.min(bounds.right, Math.max(window.left + min, window.right + dx));
        }
        if ((edges & TOP) != 0) {
            window.top = Math.max(bounds.top, Math.min(window.bottom - min, window.top + dy));
        }
        if ((edges & BOTTOM) != 0) {
            window.bottom = Math.min(bounds.bottom, Math.max(window.top + min, window.bottom + dy));
        }
    }

    /** Ends the drag. */
    public void end() {
        edges = 0;
    }
}
