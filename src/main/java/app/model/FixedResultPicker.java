/*
 * Subchannel picker that returns one fixed PickResult for every pick, whatever the arguments. The
 * kind given at construction only selects the toString format.
 */
package app.model;

import app.error.NetSupport;
import rpc.PickResult;
import rpc.SubchannelPicker;
import text.ToStringHelper;

public final class FixedResultPicker extends SubchannelPicker {

    public final int kind;
    public final PickResult result;

    /**
     * Both branches reject a null result, so pickSubchannel never returns null.
     */
    public FixedResultPicker(PickResult result, int i) {
        this.kind = i;
        switch (i) {
            case 1:
                NetSupport.checkNotNullWithMessage(result, "result");
                this.result = result;
                return;
            default:
                NetSupport.checkNotNullWithMessage(result, "result");
                this.result = result;
                return;
        }
    }

    @Override
    public final PickResult pickSubchannel(PickArgs args) {
        switch (kind) {
            case 0:
                return this.result;
            default:
                return this.result;
        }
    }

    @Override
    public final String toString() {
        // Kind 0 renders through ToStringHelper under the class's simple name; any other kind
        // gives a plain FixedResultPicker(result) string.
        switch (kind) {
            case 0:
                ToStringHelper helper = new ToStringHelper(FixedResultPicker.class.getSimpleName());
                helper.add(this.result, "result");
                return helper.toString();
            default:
                return "FixedResultPicker(" + this.result + ")";
        }
    }
}
