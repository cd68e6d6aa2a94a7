// Stand-in for the window extensions FoldingFeature (androidx.window.extensions.layout), which no registry serves.
package androidx.window.extensions.layout;

import android.graphics.Rect;

/** A fold or hinge: where it is, what it is and how far it is open. */
public class FoldingFeature implements DisplayFeature {
  public static final int TYPE_FOLD = 1;
  public static final int TYPE_HINGE = 2;
  public static final int STATE_FLAT = 1;
  public static final int STATE_HALF_OPENED = 2;

  private final Rect bounds;
  private final int type;
  private final int state;

  public FoldingFeature(Rect bounds, int type, int state) {
    this.bounds = new Rect(bounds);
    this.type = type;
    this.state = state;
  }

  @Override
  public Rect getBounds() { return new Rect(bounds); }

  public int getType() { return type; }

  public int getState() { return state; }
}
