package transport;

import java.io.Closeable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import frames.TransportException;

/**
 * An in-process transport channel: what is sent goes into its pipe, each channel draws the next
 * number of one shared sequence, and peer is the channel it is linked to.
 */
public final class TransportChannel implements TransportPair, Closeable {
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    public final Pipe pipe = new Pipe();
    public TransportChannel peer;

    public int nextSequence() {
        return SEQUENCE.incrementAndGet();
    }

    @Override
    public void close() {
        pipe.closed = true;
    }

    /** The channel's outgoing messages, in order. */
    public static final class Pipe {
        public final LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<>();
        volatile boolean closed;

        public void send(Object message) throws TransportException {
            if (closed) {
                throw new TransportException("Channel closed");
            }
            messages.add(message);
        }
    }
}
