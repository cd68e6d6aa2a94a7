/*
 * Mutable per-call holder of a fixed capacity, a load handler, and started and closed flags.
 */
package app.model;

public final class CallState {
    public final int capacity;
    public ByteLoadTask handler;
    public boolean started;
    public boolean closed;
    public CallState(int capacity) {
        this.capacity = capacity;
    }
}
