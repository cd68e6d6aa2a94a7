/*
 * A final HashSet constructed with an initial capacity; nothing else is added.
 */
package font.fallback;

import java.util.HashSet;

public final class SizedHashSet<T> extends HashSet<T> {
    public SizedHashSet(int i) {
        super(i);
    }
}
