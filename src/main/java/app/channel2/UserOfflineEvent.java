/*
 * Immutable event pairing a uid with a ChannelKind reason, equal only when both fields match.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class UserOfflineEvent {

    public final Long uid;
    public final ChannelKind reason;

    /**
     * Neither argument is checked, so uid or reason may be null.
     */
    public UserOfflineEvent(Long uid, ChannelKind reason) {

        this.uid = uid;
        this.reason = reason;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(UserOfflineEvent.class)) return false;
        if (this == other) return true;
        final UserOfflineEvent right = (UserOfflineEvent) other;
        return AudioDebugConfig.deepEquals(this.uid, right.uid) &&AudioDebugConfig.deepEquals(this.reason, right.reason);
    }

    @Override
    public final int hashCode() {
        int result = UserOfflineEvent.class.hashCode();
        // uid goes through Logger2.combineHash starting from 31 times the class hash, and reason's
        // hash is added to that result; together these cover both fields that equals compares.
        result = Logger2.combineHash(uid, 31 * result, 31);
        result = result + AudioDebugConfig.deepHash(reason);
        return result;
    }

    @Override
    public final String toString() {
        return "UserOfflineEvent(" +
            "uid=" + uid +
            ", reason=" + reason +
            ')';
    }

}
