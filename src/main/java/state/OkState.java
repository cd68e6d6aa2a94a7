/*
 * A ToastHelper state holding one value, printed as State.Ok(value). EosState extends it.
 */
package state;

import common.ToastHelper;

public class OkState extends ToastHelper {
    public final Object value;

    public OkState(Object obj) {
        this.value = obj;
    }

    @Override
    public String toString() {
        return "State.Ok(" + this.value + ")";
    }
}
