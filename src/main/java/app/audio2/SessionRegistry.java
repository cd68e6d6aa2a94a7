/*
 * Process-wide static state: a volatile int, a started flag, and a thread-safe set of
 * registrations, from which ScopedRegistration removes its token on close.
 */
package app.audio2;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SessionRegistry {
    public static volatile int state;
    public static final SessionRegistry INSTANCE = new SessionRegistry();
    public static final AtomicBoolean started = new AtomicBoolean(false);
    public static final CopyOnWriteArraySet registrations = new CopyOnWriteArraySet<>();

    public SessionRegistry() {
    }
}
