/*
 * Wraps a map so that equality, hash and text all come from the map's entries; EMPTY wraps an
 * unmodifiable empty HashMap. The map is stored as given, so the wrapper's equality and hash
 * change if the caller later changes the map.
 */
package keyset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ImmutableStringMap {
    public static final ImmutableStringMap EMPTY = new ImmutableStringMap(Collections.unmodifiableMap(new HashMap()));
    public final Map map;

    public ImmutableStringMap(Map map) {
        this.map = map;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ImmutableStringMap)) {
            return false;
        }
        return this.map.equals(((ImmutableStringMap) obj).map);
    }

    @Override
    public final int hashCode() {
        return this.map.hashCode();
    }

    @Override
    public final String toString() {
        return this.map.toString();
    }
}
