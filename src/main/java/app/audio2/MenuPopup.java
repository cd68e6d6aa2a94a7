/*
 * AutoCloseable whose close does nothing, so it can sit in try-with-resources without side
 * effects.
 */
package app.audio2;

public final class MenuPopup implements AutoCloseable {
    @Override
    public final void close() {
    }
}
