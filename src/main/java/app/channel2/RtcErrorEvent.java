/*
 * Immutable error event with a numeric code, a message and a close code, compared and hashed over
 * all three fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class RtcErrorEvent {

    public final Long code;
    public final String message;
    public final Long closeCode;

    /**
     * The parameter order is code, closeCode, message, while the fields are declared as code,
     * message, closeCode; the two Long parameters sit side by side, so swapped arguments still
     * compile.
     */
    public RtcErrorEvent(Long code, Long closeCode, String message) {

        this.code = code;
        this.message = message;
        this.closeCode = closeCode;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(RtcErrorEvent.class)) return false;
        if (this == other) return true;
        final RtcErrorEvent right = (RtcErrorEvent) other;
        return AudioDebugConfig.deepEquals(this.code, right.code) &&AudioDebugConfig.deepEquals(this.message, right.message) &&AudioDebugConfig.deepEquals(this.closeCode, right.closeCode);
    }

    @Override
    public final int hashCode() {
        // Fields fold in declaration order: code, then message, then closeCode.
        int result = RtcErrorEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(code);
        result = 31 * result + AudioDebugConfig.deepHash(message);
        result = 31 * result + AudioDebugConfig.deepHash(closeCode);
        return result;
    }

    @Override
    public final String toString() {
        return "UuErrorEvent(" +
            "code=" + code +
            ", message=" + message +
            ", closeCode=" + closeCode +
            ')';
    }

}
