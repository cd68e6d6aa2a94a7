/*
 * A read-only map entry pairing a String key with a weakly held Logger2; WeakValueMap.entrySet
 * builds these as snapshots of its live pairs.
 */
package cache.weak;

import java.util.Map;

import logging.Logger2;

/**
 * {@link Map.Entry} that wraps its value in {@link HashedWeakRef}
 */
public final class WeakEntry implements Map.Entry<String, Logger2> {
    public final String key;
    public final HashedWeakRef valueRef;

    public WeakEntry(final String key, final HashedWeakRef value) {
        this.key = key;
        this.valueRef = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof WeakEntry)) return false;
        final WeakEntry other = (WeakEntry) o;
        // Values compare through HashedWeakRef, so two entries match only while both loggers are
        // reachable and share a name.
        return key.equals(other.key) && valueRef.equals(other.valueRef);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Logger2 getValue() {
        // Returns null once the logger has been collected.
        return (Logger2) valueRef.get();
    }

    @Override
    public int hashCode() {
        int result = key.hashCode() * 31;
        result = valueRef.hashCode() + result;
        return result;
    }

    @Override
    public Logger2 setValue(final Logger2 Logger) {
        // Entries are immutable; setValue always throws.
        throw new UnsupportedOperationException("Not implemented");
    }
}
