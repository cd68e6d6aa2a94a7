/*
 * Makes two in-process channels, links each to the other as its peer, and returns the first as one
 * end of the pair.
 */
package transport;

import frames.TransportException;

/** Makes pairs of in-process channels linked to each other. */
public final class DefaultTransportFactory implements TransportFactory {
    @Override
    public TransportPair createTransportPair(int i) throws TransportException {
        TransportChannel channel = new TransportChannel();
        TransportChannel other = new TransportChannel();
        channel.peer = other;
        other.peer = channel;
        // The second channel is reachable only through this one's peer field.
        return channel;
    }

    @Override
    public TransportFactory newFactory() {
        return new DefaultTransportFactory();
    }
}
