/*
 * Immutable value describing an incoming call: call id, caller name and user id, a video flag and
 * a handle string. Its equals, hashCode and toString cover all five fields.
 */
package app.channel2;

import render.SqlCallHandler;

public final class SystemIncomingCall {
    public final String callId;
    public final String callerName;
    public final String callerUserId;
    public final Boolean hasVideo;
    public final String systemLogHandle;
    
    /**
     * Stores all five arguments as given. hasVideo is a boxed Boolean that may be null, so
     * unboxing it needs a null check first.
     */
    public SystemIncomingCall(String callId, String callerName, String callerUserId, Boolean hasVideo, String systemLogHandle) {
        super();
        this.callId = callId;
        this.callerName = callerName;
        this.callerUserId = callerUserId;
        this.hasVideo = hasVideo;
        this.systemLogHandle = systemLogHandle;
    }
    
    @Override
    public boolean equals(Object other) {
        // The exact-class test means only another SystemIncomingCall can be equal. Null fails
        // before the identity shortcut.
        if (other == null || !other.getClass().equals(SystemIncomingCall.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        final SystemIncomingCall that = (SystemIncomingCall) other;
        // Compares through SqlCallHandler.deepEquals rather than the AudioDebugConfig helpers that
        // sibling value classes use. hashCode below uses SqlCallHandler.deepHashCode, and the two
        // must stay a matched pair for equal calls to hash alike.
        return SqlCallHandler.deepEquals(this.callId, that.callId) && SqlCallHandler.deepEquals(this.callerName, that.callerName) && SqlCallHandler.deepEquals(this.callerUserId, that.callerUserId) && SqlCallHandler.deepEquals(this.hasVideo, that.hasVideo) && SqlCallHandler.deepEquals(this.systemLogHandle, that.systemLogHandle);
    }
    
    @Override
    public int hashCode() {
        // Seeds with the Class object's identity hash, then folds in each field as 31 times the
        // running result plus the field's hash. The result can therefore differ between runs even
        // for identical calls.
        var result = SystemIncomingCall.class.hashCode();
        result = 31 * result + SqlCallHandler.deepHashCode(this.callId);
        result = 31 * result + SqlCallHandler.deepHashCode(this.callerName);
        result = 31 * result + SqlCallHandler.deepHashCode(this.callerUserId);
        result = 31 * result + SqlCallHandler.deepHashCode(this.hasVideo);
        result = 31 * result + SqlCallHandler.deepHashCode(this.systemLogHandle);
        return result;
    }
    
    @Override
    public String toString() {
        return "SystemIncomingCall(callId="
              + this.callId
              + ", callerName="
              + this.callerName
              + ", callerUserId="
              + this.callerUserId
              + ", hasVideo="
              + this.hasVideo
              + ", systemLogHandle="
              + this.systemLogHandle
              + ")";
    }
}
