// Stand-in for the device's window extensions WindowLayoutComponent (androidx.window.extensions.layout), which no registry serves.
package androidx.window.extensions.layout;

import android.content.Context;
import androidx.core.util.Consumer;

/** The device's source of window layout (folds and hinges), reporting to registered consumers. */
public interface WindowLayoutComponent {
  void addWindowLayoutInfoListener(Context context, Consumer<WindowLayoutInfo> consumer);

  void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer);
}
