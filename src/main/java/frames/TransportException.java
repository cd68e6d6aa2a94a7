package frames;

import java.io.IOException;

/** A transport channel that could not be set up. */
public class TransportException extends IOException {
    public TransportException(String message) {
        super(message);
    }
}
