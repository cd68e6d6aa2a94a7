/*
 * Immutable event value of uid, RemoteState and reason with field-wise equality, hashing and
 * printing. It has the same shape as the audio counterpart but is a distinct class, so the
 * exact-class check in equals keeps the two from ever comparing equal.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class RemoteVideoStateChangedEvent {
    public final Long uid;
    public final RemoteState state;
    public final Long reason;

    /**
     * No argument is validated, so uid, state and reason may each be null. uid and reason are both
     * Long and would compile if swapped.
     */
    public RemoteVideoStateChangedEvent(final Long uid, final RemoteState state, final Long reason) {
        this.uid = uid;
        this.state = state;
        this.reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(RemoteVideoStateChangedEvent.class)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final RemoteVideoStateChangedEvent other = (RemoteVideoStateChangedEvent) o;
        return (AudioDebugConfig.deepEquals(this.uid, other.uid)) 
            && (AudioDebugConfig.deepEquals(this.state, other.state)) 
            && (AudioDebugConfig.deepEquals(this.reason, other.reason));
    }

    @Override
    public int hashCode() {
        // The hash starts from the Class identity hash, so it differs from run to run. Each field
        // then adds its hash to 31 times the running total.
        int result = RemoteVideoStateChangedEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.uid); 
        result = 31 * result + AudioDebugConfig.deepHash(this.state); 
        result = 31 * result + AudioDebugConfig.deepHash(this.reason); 
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder("RemoteVideoStateChangedEvent(");
        output.append("uid=").append(uid);
        output.append(", state=").append(state);
        output.append(", reason=").append(reason);
        output.append(")");
        return output.toString();
    }
}
