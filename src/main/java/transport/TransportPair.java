package transport;

/** One end of a linked pair of transport channels. */
public interface TransportPair {
}
