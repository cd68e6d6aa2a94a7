/*
 * An OkState that prints its value as State.Eos(value) instead of State.Ok.
 */
package state;

public final class EosState extends OkState {
    public EosState(Object obj) {
        super(obj);
    }

    @Override
    public final String toString() {
        Object obj = this.value;
        return "State.Eos(" + obj + ")";
    }
}
