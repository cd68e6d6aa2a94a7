/*
 * Holds one participant's media state as an immutable value: audio on, video on, the video source,
 * and the reason video is off. Equality, hashing and text are all built from these four fields.
 */
package app.rtc4;

import util.Logger2;

public final class ParticipantMediaState {
    public final boolean audioEnabled;
    public final boolean videoEnabled;
    public final VideoOffReason videoOffReason;
    public final VideoSource2 videoSource;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParticipantMediaState)) {
            return false;
        }
        ParticipantMediaState participantMediaState = (ParticipantMediaState) other;
        // The enums are compared by identity, which is enough because each enum constant exists
        // only once.
        return this.audioEnabled == participantMediaState.audioEnabled && this.videoEnabled == participantMediaState.videoEnabled && this.videoSource == participantMediaState.videoSource && this.videoOffReason == participantMediaState.videoOffReason;
    }

    @Override
    public final int hashCode() {
        // Audio and video are combined through combineHash, the source's hash is added, the sum is
        // multiplied by 31, and the off reason's hash is added. A null source or off reason makes
        // this throw, while equals accepts nulls.
        return this.videoOffReason.hashCode() + ((this.videoSource.hashCode() + Logger2.combineHash(Boolean.hashCode(this.audioEnabled) * 31, 31, this.videoEnabled)) * 31);
    }

    @Override
    public final String toString() {
        boolean audio = this.audioEnabled;
        boolean video = this.videoEnabled;
        VideoSource2 videoSource2 = this.videoSource;
        VideoOffReason videoOffReason = this.videoOffReason;
        StringBuilder sb = new StringBuilder();
        sb.append("ParticipantMediaState(audioEnabled=");
        sb.append(audio);
        sb.append(", videoEnabled=");
        sb.append(video);
        sb.append(", videoSource=");
        sb.append(videoSource2);
        sb.append(", videoOffReason=");
        sb.append(videoOffReason);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Arguments arrive as audio, video, source, off reason, and none is checked for null.
     */
    public ParticipantMediaState(boolean audioEnabled, boolean videoEnabled, VideoSource2 videoSource, VideoOffReason videoOffReason) {
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
        this.videoSource = videoSource;
        this.videoOffReason = videoOffReason;
    }
}
