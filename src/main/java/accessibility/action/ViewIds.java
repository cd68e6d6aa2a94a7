/*
 * Exposes the shared constant NO_ID, fixed at 0, for code that compares view ids against it.
 */
package accessibility.action;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ViewIds {
    public static final int NO_ID = 0;

    static {
        new AtomicInteger(0);
    }
}
