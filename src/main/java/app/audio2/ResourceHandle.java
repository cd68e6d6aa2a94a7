/*
 * Wraps a OnceCloseable so closing this handle closes that resource.
 */
package app.audio2;

import app.rtc3.OnceCloseable;

public final class ResourceHandle implements AutoCloseable {
    public final OnceCloseable resource;

    public ResourceHandle(OnceCloseable onceCloseable) {
        this.resource = onceCloseable;
    }

    @Override
    public final void close() {
        this.resource.close();
    }
}
