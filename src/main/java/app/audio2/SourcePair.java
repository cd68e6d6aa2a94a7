/*
 * Pairs a primary and a secondary AudioPlayer; AudioSyncController applies a posted pair to its
 * two tracks, and a null entry removes that track.
 */
package app.audio2;

import app.core3.TypedHolder;

import app.media2.ExternalPlayoutFeed;

public final class SourcePair {
    public final AudioPlayer primary;
    public final AudioPlayer secondary;

    public SourcePair(TypedHolder typedHolder, ExternalPlayoutFeed externalFeed) {
        this.primary = typedHolder;
        this.secondary = externalFeed;
    }
}
