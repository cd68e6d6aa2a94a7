/*
 * A weak reference whose equality compares the names of live Logger2 referents, and whose hash
 * comes from the referent, so lookups match by content instead of reference identity.
 */
package cache.weak;

import java.lang.ref.WeakReference;

import logging.Logger2;

/**
 * 需要基于引用内容分析equality的WeakReferences的容器
 */
public final class HashedWeakRef extends WeakReference {
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof WeakReference)) return false;
        final    WeakReference oref = (WeakReference) o;
        final    Logger2 thisLogger = (Logger2) this.get();
        final    Object otherRef = oref.get();
        // Two refs are equal only while both referents are reachable; once this one is cleared it
        // is unequal to everything, even itself.
        return thisLogger != null && otherRef instanceof Logger2 &&
                thisLogger.getName().equals(((Logger2) otherRef).getName());
    }

    @Override
    public int hashCode() {
        return this.get() != null ? this.get().hashCode() : 0;
    }

    public HashedWeakRef(final Object ref) {
        super(ref);
    }

}
