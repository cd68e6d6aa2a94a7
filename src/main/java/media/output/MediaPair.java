package media.output;

/**
 * Holds two values without null checks; either may be null.
 */
public final class MediaPair {
    public final JoinChannelRequest first;
    public final CounterKind second;
    /** The owner whose active pair this may be (see InitListener). */
    public FileThumbnailRequest parent;

    public MediaPair(JoinChannelRequest deviceProfileTrimResult, CounterKind requestDecision) {
        this.first = deviceProfileTrimResult;
        this.second = requestDecision;
    }
}
