/*
 * Immutable value carrying a nullable Long uid and elapsedMilliseconds, compared and hashed field
 * by field.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class FirstRemoteAudioFrameEvent2 {
    public final Long uid;
    public final Long elapsedMilliseconds;

    public FirstRemoteAudioFrameEvent2(Long uid, Long elapsedMilliseconds) {
        this.uid = uid;
        this.elapsedMilliseconds = elapsedMilliseconds;
    }

    @Override
    public final boolean equals(Object other) {
        // Exact-class check, so null or any other type, a similarly named event class included,
        // yields false.
        if (other == null || !other.getClass().equals(FirstRemoteAudioFrameEvent2.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        FirstRemoteAudioFrameEvent2 that = (FirstRemoteAudioFrameEvent2) other;
        return AudioDebugConfig.deepEquals(this.uid, that.uid) && AudioDebugConfig.deepEquals(this.elapsedMilliseconds, that.elapsedMilliseconds);
    }

    @Override
    public final int hashCode() {
        int result = FirstRemoteAudioFrameEvent2.class.hashCode() * 31;
        result = Logger2.combineHash(this.uid, result, 31);
        // elapsedMilliseconds is added last with no final multiply, after Logger2.combineHash has
        // folded in uid.
        return AudioDebugConfig.deepHash(this.elapsedMilliseconds) + result;
    }

    @Override
    public final String toString() {
        // The printed label is FirstRemoteAudioFrameEvent, without the 2 in the class name.
        return "FirstRemoteAudioFrameEvent(uid=" + this.uid + ", elapsedMilliseconds=" + this.elapsedMilliseconds + ")";
    }
}
