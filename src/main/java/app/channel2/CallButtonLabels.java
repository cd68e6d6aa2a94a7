/*
 * Immutable holder of eleven String fields, one per call-screen control as named, with value-style
 * equals, hashCode and toString. equals and hashCode visit the same eleven fields in the same
 * order through the AudioDebugConfig helpers, so a field added to one must be added to the other
 * and to toString.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class CallButtonLabels {
    public final String flipCamera;
    public final String speaker;
    public final String cameraOn;
    public final String cameraOff;
    public final String microphone;
    public final String endCall;
    public final String back;
    public final String declineCall;
    public final String acceptCall;
    public final String closeEnded;
    public final String redial;

    /**
     * Stores each argument as given and checks none of them, so any field may be null. All eleven
     * parameters are String, so two swapped positions still compile and go unnoticed.
     */
    public CallButtonLabels(final String flipCamera, final String speaker, final String cameraOn, final String cameraOff, final String microphone, final String endCall, final String back, final String declineCall, final String acceptCall, final String closeEnded, final String redial) {
        this.flipCamera = flipCamera;
        this.speaker = speaker;
        this.cameraOn = cameraOn;
        this.cameraOff = cameraOff;
        this.microphone = microphone;
        this.endCall = endCall;
        this.back = back;
        this.declineCall = declineCall;
        this.acceptCall = acceptCall;
        this.closeEnded = closeEnded;
        this.redial = redial;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact runtime class rather than using instanceof. The null test must come
        // first, because calling getClass on null would throw.
        if (o == null || !o.getClass().equals(CallButtonLabels.class)) {
            return false;
        }
        // This branch is reached only for a non-null CallButtonLabels, and the same object is
        // equal to itself without any field comparison.
        if (this == o) {
            return true;
        }
        final CallButtonLabels other = (CallButtonLabels) o;
        // The && chain stops at the first field that differs, so the later fields are not
        // compared.
        return (AudioDebugConfig.deepEquals(this.flipCamera, other.flipCamera)) 
            && (AudioDebugConfig.deepEquals(this.speaker, other.speaker)) 
            && (AudioDebugConfig.deepEquals(this.cameraOn, other.cameraOn)) 
            && (AudioDebugConfig.deepEquals(this.cameraOff, other.cameraOff)) 
            && (AudioDebugConfig.deepEquals(this.microphone, other.microphone)) 
            && (AudioDebugConfig.deepEquals(this.endCall, other.endCall)) 
            && (AudioDebugConfig.deepEquals(this.back, other.back)) 
            && (AudioDebugConfig.deepEquals(this.declineCall, other.declineCall)) 
            && (AudioDebugConfig.deepEquals(this.acceptCall, other.acceptCall)) 
            && (AudioDebugConfig.deepEquals(this.closeEnded, other.closeEnded)) 
            && (AudioDebugConfig.deepEquals(this.redial, other.redial));
    }

    @Override
    public int hashCode() {
        // The seed is the Class object's hash, and Class does not override hashCode, so it is an
        // identity hash. The result can therefore differ between process runs and must not be
        // persisted or sent across the channel.
        int result = CallButtonLabels.class.hashCode();
        // Each step multiplies by 31 and adds the next field's hash in int arithmetic, wrapping
        // silently on overflow. For example, seed 1 with field hashes 2 and 3 gives 31*1+2 = 33,
        // then 31*33+3 = 1026.
        result = 31 * result + AudioDebugConfig.deepHash(this.flipCamera); 
        result = 31 * result + AudioDebugConfig.deepHash(this.speaker); 
        result = 31 * result + AudioDebugConfig.deepHash(this.cameraOn); 
        result = 31 * result + AudioDebugConfig.deepHash(this.cameraOff); 
        result = 31 * result + AudioDebugConfig.deepHash(this.microphone); 
        result = 31 * result + AudioDebugConfig.deepHash(this.endCall); 
        result = 31 * result + AudioDebugConfig.deepHash(this.back); 
        result = 31 * result + AudioDebugConfig.deepHash(this.declineCall); 
        result = 31 * result + AudioDebugConfig.deepHash(this.acceptCall); 
        result = 31 * result + AudioDebugConfig.deepHash(this.closeEnded); 
        result = 31 * result + AudioDebugConfig.deepHash(this.redial); 
        return result;
    }

    @Override
    public String toString() {
        // A null field prints as the text null, because StringBuilder.append writes a null String
        // that way.
        final StringBuilder output = new StringBuilder("CallButtonLabels(");
        output.append("flipCamera=").append(flipCamera);
        output.append(", speaker=").append(speaker);
        output.append(", cameraOn=").append(cameraOn);
        output.append(", cameraOff=").append(cameraOff);
        output.append(", microphone=").append(microphone);
        output.append(", endCall=").append(endCall);
        output.append(", back=").append(back);
        output.append(", declineCall=").append(declineCall);
        output.append(", acceptCall=").append(acceptCall);
        output.append(", closeEnded=").append(closeEnded);
        output.append(", redial=").append(redial);
        output.append(")");
        return output.toString();
    }
}
