/*
 * Handle that removes its ReceiverDispatcher token from SessionRegistry.registrations when closed,
 * so try-with-resources ends the registration. Closing twice is harmless, since removing an absent
 * element leaves a set unchanged.
 */
package app.audio2;

import app.media3.ReceiverDispatcher;

public final class ScopedRegistration implements AutoCloseable {
    public final ReceiverDispatcher token;

    public ScopedRegistration(ReceiverDispatcher token) {
        this.token = token;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        ReceiverDispatcher token = this.token;
        SessionRegistry.registrations.remove(token);
    }
}
