// Stand-in for the Flutter embedding's ViewUtils (io.flutter.util), not served by any registry.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** Visits one view of a hierarchy; true stops the walk. */
    public interface ViewVisitor {
        boolean run(View view);
    }

    /** The view-type test of a hierarchy search: true if view is an instance of one of viewTypes. */
    public static boolean a(Class<?>[] viewTypes, View view) {
        for (Class<?> viewType : viewTypes) {
            if (viewType.isInstance(view)) {
                return true;
            }
        }
        return false;
    }
}
