/*
 * Tracks the current HTTP connection for a Request2, so that closing the handle both marks it
 * closed and disconnects any connection still held.
 */
package app.rtc3;

import app.rtc2.SdpMapper;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Closable handle that marks itself closed and disconnects the current HTTP connection.
 */
public final class ConnectionHandle implements AutoCloseable {

    public final Request2 $owner;

    public final kotlin.jvm.functions.Function1 scope;

    public final AtomicBoolean closed;

    public final AtomicReference connection;

    public ConnectionHandle(Request2 owner) {
        this.$owner = owner;
        this.scope = new SdpMapper(20);
        this.closed = new AtomicBoolean(false);
        this.connection = new AtomicReference(null);
    }

    public final void close() {
        this.closed.set(true);
        // getAndSet(null) lets only one caller take the connection, so repeated or concurrent
        // close calls disconnect it at most once.
        HttpURLConnection conn = (HttpURLConnection) this.connection.getAndSet(null);
        if (conn != null) {
            conn.disconnect();
        }
    }
}
