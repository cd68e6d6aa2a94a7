/*
 * Immutable statistics event of six boxed Longs: uid, two frame rates, width, height and received
 * bitrate. equals, hashCode and toString each visit all six fields in declaration order, so adding
 * a field means updating all three methods and the constructor together.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class RemoteVideoStatsEvent {
    public final Long uid;
    public final Long decoderOutputFrameRate;
    public final Long rendererOutputFrameRate;
    public final Long width;
    public final Long height;
    public final Long receivedBitrateKbps;

    /**
     * All six parameters are Long, so the compiler cannot catch two swapped positions, such as
     * width and height. Every value may also be null.
     */
    public RemoteVideoStatsEvent(final Long uid, final Long decoderOutputFrameRate, final Long rendererOutputFrameRate, final Long width, final Long height, final Long receivedBitrateKbps) {
        this.uid = uid;
        this.decoderOutputFrameRate = decoderOutputFrameRate;
        this.rendererOutputFrameRate = rendererOutputFrameRate;
        this.width = width;
        this.height = height;
        this.receivedBitrateKbps = receivedBitrateKbps;
    }

    @Override
    public boolean equals(Object o) {
        // The exact class is checked first, so a null or any other type returns false before the
        // cast.
        if (o == null || !o.getClass().equals(RemoteVideoStatsEvent.class)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final RemoteVideoStatsEvent other = (RemoteVideoStatsEvent) o;
        // Fields are compared in declaration order, and the chain stops at the first difference.
        return (AudioDebugConfig.deepEquals(this.uid, other.uid)) 
            && (AudioDebugConfig.deepEquals(this.decoderOutputFrameRate, other.decoderOutputFrameRate)) 
            && (AudioDebugConfig.deepEquals(this.rendererOutputFrameRate, other.rendererOutputFrameRate)) 
            && (AudioDebugConfig.deepEquals(this.width, other.width)) 
            && (AudioDebugConfig.deepEquals(this.height, other.height)) 
            && (AudioDebugConfig.deepEquals(this.receivedBitrateKbps, other.receivedBitrateKbps));
    }

    @Override
    public int hashCode() {
        // Starts from the Class identity hash, which is not stable between runs. Six steps of
        // result = 31*result + fieldHash follow, wrapping on overflow. For example, with seed 0
        // and field hashes 1, 0, 0, 0, 0, 0 the result is 31^5 = 28629151.
        int result = RemoteVideoStatsEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.uid); 
        result = 31 * result + AudioDebugConfig.deepHash(this.decoderOutputFrameRate); 
        result = 31 * result + AudioDebugConfig.deepHash(this.rendererOutputFrameRate); 
        result = 31 * result + AudioDebugConfig.deepHash(this.width); 
        result = 31 * result + AudioDebugConfig.deepHash(this.height); 
        result = 31 * result + AudioDebugConfig.deepHash(this.receivedBitrateKbps); 
        return result;
    }

    @Override
    public String toString() {
        // Null statistics print as null rather than 0.
        final StringBuilder output = new StringBuilder("RemoteVideoStatsEvent(");
        output.append("uid=").append(uid);
        output.append(", decoderOutputFrameRate=").append(decoderOutputFrameRate);
        output.append(", rendererOutputFrameRate=").append(rendererOutputFrameRate);
        output.append(", width=").append(width);
        output.append(", height=").append(height);
        output.append(", receivedBitrateKbps=").append(receivedBitrateKbps);
        output.append(")");
        return output.toString();
    }
}
