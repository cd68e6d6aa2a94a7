/*
 * A valueless ToastHelper state, shared as INSTANCE and printed as State.Wait.
 */
package state;

import common.ToastHelper;

public final class WaitState extends ToastHelper {
    public static final WaitState INSTANCE = new WaitState();

    @Override
    public final String toString() {
        return "State.Wait";
    }
}
