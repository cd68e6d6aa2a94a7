/*
 * A final HashMap constructed with an initial capacity; nothing else is added.
 */
package font.fallback;

import java.util.HashMap;

public final class SizedHashMap<K, V> extends HashMap<K, V> {
    public SizedHashMap(int i) {
        super(i);
    }
}
