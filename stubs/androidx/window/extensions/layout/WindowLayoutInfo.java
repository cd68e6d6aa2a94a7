// Stand-in for the window extensions WindowLayoutInfo (androidx.window.extensions.layout), which no registry serves.
package androidx.window.extensions.layout;

import java.util.List;

/** The display features a window currently overlaps. */
public class WindowLayoutInfo {
  private final List<DisplayFeature> displayFeatures;

  public WindowLayoutInfo(List<DisplayFeature> displayFeatures) {
    this.displayFeatures = displayFeatures;
  }

  public List<DisplayFeature> getDisplayFeatures() {
    return displayFeatures;
  }
}
