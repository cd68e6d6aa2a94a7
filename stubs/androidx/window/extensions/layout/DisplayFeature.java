// Stand-in for the window extensions DisplayFeature (androidx.window.extensions.layout), which no registry serves.
package androidx.window.extensions.layout;

import android.graphics.Rect;

public interface DisplayFeature {
  Rect getBounds();
}
