/*
 * Gives a resolution request value semantics: equals compares the ratio, both preferred sizes and
 * the fallback, hashCode folds the same four fields in the same order, and toString lists them.
 * The constructor validates nothing, so callers must handle any field being null.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


/**
 * Immutable resolution request: a ViewKind ratio, preferred sizes and a ResolutionFallback fallback, each
 * possibly null.
 */
public final class SetResolutionRequest {

    public final ViewKind ratio;
    public final Long preferredWidth;
    public final Long preferredHeight;
    public final ResolutionFallback fallback;

    /**
     * Arguments map one to one onto the fields in declaration order; no check ties preferredWidth
     * and preferredHeight to the ratio.
     */
    public SetResolutionRequest(ViewKind ratio, Long preferredWidth, Long preferredHeight, ResolutionFallback fallback) {

        this.ratio = ratio;
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        this.fallback = fallback;

    }

    @Override
    public final boolean equals(Object other) {
        // Only an exact SetResolutionRequest can match, and the identity shortcut runs only after
        // the null and class test.
        if (other == null || !other.getClass().equals(SetResolutionRequest.class)) return false;
        if (this == other) return true;
        final SetResolutionRequest right = (SetResolutionRequest) other;
        // fallback is compared too, so equality also depends on how ResolutionFallback defines equals.
        return AudioDebugConfig.deepEquals(this.ratio, right.ratio) 
            && AudioDebugConfig.deepEquals(this.preferredWidth, right.preferredWidth) 
            && AudioDebugConfig.deepEquals(this.preferredHeight, right.preferredHeight) 
            && AudioDebugConfig.deepEquals(this.fallback, right.fallback);
    }

    @Override
    public final int hashCode() {
        // The hash is 31*(31*(31*(31*classHash + h(ratio)) + h(preferredWidth)) +
        // h(preferredHeight)) + h(fallback), so swapping the two preferred sizes normally changes
        // it.
        int result = SetResolutionRequest.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(ratio);
        result = 31 * result + AudioDebugConfig.deepHash(preferredWidth);
        result = 31 * result + AudioDebugConfig.deepHash(preferredHeight);
        result = 31 * result + AudioDebugConfig.deepHash(fallback);
        return result;
    }

    @Override
    public final String toString() {
        return "SetResolutionRequest(" +
            "ratio=" + ratio +
            ", preferredWidth=" + preferredWidth +
            ", preferredHeight=" + preferredHeight +
            ", fallback=" + fallback +
            ')';
    }

}
