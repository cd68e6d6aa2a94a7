/*
 * A valueless ToastHelper state, shared as INSTANCE and printed as State.Retry.
 */
package state;

import common.ToastHelper;

public final class RetryState extends ToastHelper {
    public static final RetryState INSTANCE = new RetryState();

    @Override
    public final String toString() {
        return "State.Retry";
    }
}
