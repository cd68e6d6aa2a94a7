// Stand-in for Kotlin's listOf(element) under the R8 name (bl.n_2.n) that the other authors' Flutter
// plugins were built against; see al.k_2.
package bl;

import java.util.Collections;
import java.util.List;

public final class n_2 {
    private n_2() {
    }

    /** The one-element list of value. */
    public static <T> List<T> n(T value) {
        return Collections.singletonList(value);
    }
}
