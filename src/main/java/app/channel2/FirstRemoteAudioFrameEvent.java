/*
 * Immutable event pairing a user id with an elapsed time in milliseconds, compared and hashed on
 * both fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class FirstRemoteAudioFrameEvent {

    public final String userId;
    public final Long elapsedMs;

    /**
     * elapsedMs comes first and userId second, the reverse of the field order, so callers passing
     * arguments by position must follow this order.
     */
    public FirstRemoteAudioFrameEvent(Long elapsedMs, String userId) {

        this.userId = userId;
        this.elapsedMs = elapsedMs;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(FirstRemoteAudioFrameEvent.class)) return false;
        if (this == other) return true;
        final FirstRemoteAudioFrameEvent right = (FirstRemoteAudioFrameEvent) other;
        return AudioDebugConfig.deepEquals(this.userId, right.userId) &&AudioDebugConfig.deepEquals(this.elapsedMs, right.elapsedMs);
    }

    @Override
    public final int hashCode() {
        // The hash is 31*(31*classHash + hash(userId)) + hash(elapsedMs); it follows the field
        // order, not the constructor order.
        int result = FirstRemoteAudioFrameEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(userId);
        result = 31 * result + AudioDebugConfig.deepHash(elapsedMs);
        return result;
    }

    @Override
    public final String toString() {
        return "UuFirstRemoteAudioFrameEvent(" +
            "userId=" + userId +
            ", elapsedMs=" + elapsedMs +
            ')';
    }

}
