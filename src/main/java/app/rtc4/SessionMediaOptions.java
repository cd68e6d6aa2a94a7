/*
 * Holds a session's call type and whether audio and video are subscribed automatically, as a
 * mutable value whose equality, hash and text all use the three fields.
 */
package app.rtc4;

import util.Logger2;

public final class SessionMediaOptions {
    /**
     * The fields are public and non-final, so changing one after the object is placed in a
     * hash-based set or map changes its hash.
     */
    public CallMode callType;
    public boolean autoSubscribeAudio;
    public boolean autoSubscribeVideo;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SessionMediaOptions)) {
            return false;
        }
        SessionMediaOptions sessionMediaOptions = (SessionMediaOptions) other;
        return this.callType == sessionMediaOptions.callType && this.autoSubscribeAudio == sessionMediaOptions.autoSubscribeAudio && this.autoSubscribeVideo == sessionMediaOptions.autoSubscribeVideo;
    }

    @Override
    public final int hashCode() {
        // callType must be non-null here, because its hashCode is called directly.
        return Boolean.hashCode(this.autoSubscribeVideo) + Logger2.combineHash(this.callType.hashCode() * 31, 31, this.autoSubscribeAudio);
    }

    @Override
    public final String toString() {
        CallMode callMode = this.callType;
        boolean subscribeAudio = this.autoSubscribeAudio;
        boolean subscribeVideo = this.autoSubscribeVideo;
        StringBuilder sb = new StringBuilder();
        // The text label is RtcSessionMediaOptions, which differs from the class name.
        sb.append("RtcSessionMediaOptions(callType=");
        sb.append(callMode);
        sb.append(", autoSubscribeAudio=");
        sb.append(subscribeAudio);
        sb.append(", autoSubscribeVideo=");
        return Logger2.appendAndClose(sb, subscribeVideo, ")");
    }
}
