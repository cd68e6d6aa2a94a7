/*
 * Immutable event pairing a uid with an elapsed time in milliseconds, equal only when both fields
 * match.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class UserJoinedEvent {

    public final Long uid;
    public final Long elapsedMs;

    /**
     * Both values are boxed Longs stored without checks, with uid first, as in the field order.
     */
    public UserJoinedEvent(Long uid, Long elapsedMs) {

        this.uid = uid;
        this.elapsedMs = elapsedMs;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(UserJoinedEvent.class)) return false;
        if (this == other) return true;
        final UserJoinedEvent right = (UserJoinedEvent) other;
        return AudioDebugConfig.deepEquals(this.uid, right.uid) &&AudioDebugConfig.deepEquals(this.elapsedMs, right.elapsedMs);
    }

    @Override
    public final int hashCode() {
        int result = UserJoinedEvent.class.hashCode();
        // uid is mixed through Logger2.combineHash starting from 31 times the class hash, and
        // elapsedMs's hash is then added; together these cover the fields that equals compares.
        result = Logger2.combineHash(uid, 31 * result, 31);
        result = result + AudioDebugConfig.deepHash(elapsedMs);
        return result;
    }

    @Override
    public final String toString() {
        return "UserJoinedEvent(" +
            "uid=" + uid +
            ", elapsedMs=" + elapsedMs +
            ')';
    }

}
