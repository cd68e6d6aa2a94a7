/*
 * Immutable event value holding a boxed uid, a RemoteState and a boxed reason, with equals and
 * hashCode over those three fields in that order and a matching toString.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class RemoteAudioStateChangedEvent {
    public final Long uid;
    public final RemoteState state;
    public final Long reason;

    /**
     * Stores the arguments unchecked, so any of them may be null. toString then prints null for
     * that field.
     */
    public RemoteAudioStateChangedEvent(final Long uid, final RemoteState state, final Long reason) {
        this.uid = uid;
        this.state = state;
        this.reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class match is required, and the null test guards getClass.
        if (o == null || !o.getClass().equals(RemoteAudioStateChangedEvent.class)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final RemoteAudioStateChangedEvent other = (RemoteAudioStateChangedEvent) o;
        return (AudioDebugConfig.deepEquals(this.uid, other.uid)) 
            && (AudioDebugConfig.deepEquals(this.state, other.state)) 
            && (AudioDebugConfig.deepEquals(this.reason, other.reason));
    }

    @Override
    public int hashCode() {
        // Seeded with the Class identity hash, then each field adds its hash after a multiply by
        // 31. Values therefore vary between runs and wrap on int overflow.
        int result = RemoteAudioStateChangedEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.uid); 
        result = 31 * result + AudioDebugConfig.deepHash(this.state); 
        result = 31 * result + AudioDebugConfig.deepHash(this.reason); 
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder("RemoteAudioStateChangedEvent(");
        output.append("uid=").append(uid);
        output.append(", state=").append(state);
        output.append(", reason=").append(reason);
        output.append(")");
        return output.toString();
    }
}
