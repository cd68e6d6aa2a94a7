package media.output;

/**
 * Holds two values without null checks; either may be null.
 */
public final class MediaPair {
    public final JoinChannelRequest first;
    public final CounterKind second;

    public MediaPair(JoinChannelRequest deviceProfileTrimResult, CounterKind requestDecision) {
        this.first = deviceProfileTrimResult;
        this.second = requestDecision;
    }
}
