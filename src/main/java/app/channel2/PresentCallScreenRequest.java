/*
 * Immutable request naming a callId and whether the call uses video, with value equality and a
 * matching hash.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class PresentCallScreenRequest {
    public final String callId;
    /**
     * A boxed Boolean, so besides true and false it may be null.
     */
    public final Boolean isVideoCall;

    public PresentCallScreenRequest(String callId, Boolean isVideoCall) {
        this.callId = callId;
        this.isVideoCall = isVideoCall;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(PresentCallScreenRequest.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        PresentCallScreenRequest that = (PresentCallScreenRequest) other;
        return AudioDebugConfig.deepEquals(this.callId, that.callId) && AudioDebugConfig.deepEquals(this.isVideoCall, that.isVideoCall);
    }

    @Override
    public final int hashCode() {
        // Works out to 961·C + 31·h(callId) + h(isVideoCall), where C is the class hash, wrapping
        // on int overflow.
        int result = 0x0 + PresentCallScreenRequest.class.hashCode();
        result = (31 * result) + AudioDebugConfig.deepHash(this.callId);
        result = (31 * result) + AudioDebugConfig.deepHash(this.isVideoCall);
        return result;
    }

    @Override
    public final String toString() {
        return "PresentCallScreenRequest(callId=" + this.callId + ", isVideoCall=" + this.isVideoCall + ")";
    }
}
