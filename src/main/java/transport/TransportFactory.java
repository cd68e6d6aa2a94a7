package transport;

import frames.TransportException;

/** Makes linked pairs of transport channels. */
public interface TransportFactory {
    TransportPair createTransportPair(int i) throws TransportException;

    TransportFactory newFactory();
}
