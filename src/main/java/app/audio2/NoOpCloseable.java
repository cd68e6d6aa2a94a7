/*
 * AutoCloseable whose close does nothing, for callers that need a handle with nothing to release.
 */
package app.audio2;

public final class NoOpCloseable implements AutoCloseable {
    @Override // java.lang.AutoCloseable
    public final void close() {
    }
}
