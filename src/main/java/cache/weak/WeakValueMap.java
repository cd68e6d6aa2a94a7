/*
 * Maps String keys to Logger2 values held only weakly, so a logger unreachable elsewhere can be
 * collected while its key stays until the next sweep. Each value is wrapped in a HashedWeakRef
 * inside a plain HashMap. storeValue is the single write path behind put and putAll, and
 * expungeStale is the sweep. Reads such as get, containsKey, values and entrySet skip cleared refs
 * without removing them.
 */
package cache.weak;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import logging.Logger2;

import refs.RefProvider;

/**
 * 值以弱引用（{@link HashedWeakRef}）保存的映射。 <p> 当值在此映射之外不再被引用时，其条目可被垃圾回收。 失效条目在 put、putAll、remove、size 和 isEmpty 时被清理。
 */
public final class WeakValueMap implements Map<String, Logger2> {
    public final RefProvider cleaner;
    /**
     * Backing table; a key stays here after its logger is collected until expungeStale removes it.
     */
    public final HashMap<String, HashedWeakRef> entries;

    public WeakValueMap() {
        this.entries = new HashMap<>();
        this.cleaner = new RefProvider(10);
    }

    /**
     * 清理值已被回收的条目。
     */
    public void expungeStale() {
        // Removing through the iterator lets entries be deleted mid-scan without a
        // ConcurrentModificationException from the HashMap.
        final Iterator<Map.Entry<String, HashedWeakRef>> iterator = entries.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, HashedWeakRef> entry = iterator.next();
            final HashedWeakRef value = entry.getValue();
            if (value.get() == null) {
                iterator.remove();
            }
        }
    }

    @Override
	/**
	 * @return the value or {@code null} if absent (or has just expired)
	 */
    public Logger2 get(final Object key) {
        final HashedWeakRef entryRef = entries.get(key);
        if (entryRef != null) {
            return (Logger2) entryRef.get();
        }
        return null;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public boolean containsKey(final Object key) {
        // A key whose logger was collected but not yet swept reads as absent, because get returns
        // null for it.
        return entries.containsKey(key) && get(key) != null;
    }

    @Override
    public boolean containsValue(final Object value) {
        final Collection<HashedWeakRef> values_set = entries.values();
        for (final HashedWeakRef valueRef : values_set) {
            final Logger2 recorded = (Logger2) valueRef.get();
            // Matching is by logger name, the same rule HashedWeakRef.equals uses; an argument
            // that is not a Logger2 never matches.
            if (value instanceof Logger2 && recorded != null && Objects.equals(recorded.getName(), ((Logger2) value).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 存储一个键/值对。
     *
     * @param key
     * @param value
     */
    public void storeValue(final String key, final Logger2 value) {
        // A null value becomes a ref whose get returns null, so the sweep below drops that key
        // straight away.
        final HashedWeakRef valueRef = new HashedWeakRef( value);
        entries.put(key, valueRef);
        // 清理失效条目。
        expungeStale();
    }

    @Override
    public Set<Map.Entry<String, Logger2>> entrySet() {
        // The result is a detached HashSet; changes to it do not reach this map, and each entry
        // wraps its logger in a new ref.
        final Set<Map.Entry<String, Logger2>> entrySet = new HashSet<>();
        for (final Map.Entry<String, HashedWeakRef> en : entries.entrySet()) {
            final HashedWeakRef valueRef = en.getValue();
            if (valueRef.get() == null) {
                continue;
            }
            final String key = en.getKey();
            final Logger2 value = (Logger2) valueRef.get();
            final HashedWeakRef creepyRef = new HashedWeakRef(value);
            entrySet.add(new WeakEntry(key, creepyRef));
        }
        return entrySet;
    }

    @Override
    public boolean isEmpty() {
        expungeStale();
        return entries.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        // Returns the backing table's live key view, so it can include keys whose loggers are
        // already collected, and removals through it reach the map.
        return entries.keySet();
    }

    @Override
    public Logger2 put(final String key, final Logger2 value) {
        // The old value is read before storeValue replaces its ref; a collected old value reports
        // as null.
        final Logger2 previous = get(key);
        storeValue(key, value);
        // Returns the previous live value, or null if there was none.
        return previous;
    }

    @Override
    public void putAll(final Map<? extends String, ? extends Logger2> map) {
        final Set<? extends Map.Entry<? extends String, ? extends Logger2>> entrySet = map.entrySet();
        for (final Map.Entry<? extends String, ? extends Logger2> en : entrySet) {
            // Each pair goes through storeValue, so the table is swept once per entry.
            storeValue(en.getKey(), en.getValue());
        }
    }

    @Override
    public Logger2 remove(final Object key) {
        // The ref is taken out before the sweep, so a still-live removed value can be returned; a
        // collected one gives null.
        final HashedWeakRef valueRef = entries.remove(key);
        expungeStale();
        if (valueRef != null) {
            return (Logger2) valueRef.get();
        }
        return null;
    }

    @Override
    public int size() {
        expungeStale();
        return entries.size();
    }

    @Override
    public Collection<Logger2> values() {
        // Returns a copied list of the live loggers, not a view of the map.
        final List<Logger2> values = new ArrayList<>();
        final Collection<HashedWeakRef> valuesRef = entries.values();
        for (final HashedWeakRef valueRef : valuesRef) {
            if (valueRef.get() == null) {
                continue;
            }
            values.add((Logger2) valueRef.get());
        }
        return values;
    }
}
