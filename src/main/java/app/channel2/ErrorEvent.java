/*
 * Immutable value pairing a nullable Long code with a nullable message, with field-wise equality,
 * a matching hash and a readable toString.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class ErrorEvent {
    public final Long code;
    public final String message;

    public ErrorEvent(Long code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        // The exact-class test makes null and any other type unequal before the cast below could
        // fail.
        if (other == null || !other.getClass().equals(ErrorEvent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        ErrorEvent that = (ErrorEvent) other;
        return AudioDebugConfig.deepEquals(this.code, that.code) && AudioDebugConfig.deepEquals(this.message, that.message);
    }

    @Override
    public final int hashCode() {
        int result = ErrorEvent.class.hashCode() * 31;
        result = Logger2.combineHash(this.code, result, 31);
        // message is added last with no trailing multiply, unlike code, which Logger2.combineHash
        // folds in.
        return AudioDebugConfig.deepHash(this.message) + result;
    }

    @Override
    public final String toString() {
        return "ErrorEvent(code=" + this.code + ", message=" + this.message + ")";
    }
}
