package app.channel2;

import app.util.coroutines.ObjectEquality;

/**
 * Immutable resolution request: a ViewKind ratio, preferred sizes and an EventTask fallback, each
 * possibly null.
 */
public final class SetResolutionRequest {

    public final ViewKind ratio;
    public final Long preferredWidth;
    public final Long preferredHeight;
    public final EventTask fallback;

    public SetResolutionRequest(ViewKind ratio, Long preferredWidth, Long preferredHeight, EventTask fallback) {

        this.ratio = ratio;
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        this.fallback = fallback;

    }

    @Override
    public final boolean equals(Object other) {
        // Exact class match, so only another SetResolutionRequest can be equal.
        if (other == null || !other.getClass().equals(SetResolutionRequest.class)) return false;
        if (this == other) return true;
        final SetResolutionRequest right = (SetResolutionRequest) other;
        // fallback is compared too, so equality also depends on how EventTask defines equals.
        return ObjectEquality.areEqual(this.ratio, right.ratio) 
            && ObjectEquality.areEqual(this.preferredWidth, right.preferredWidth) 
            && ObjectEquality.areEqual(this.preferredHeight, right.preferredHeight) 
            && ObjectEquality.areEqual(this.fallback, right.fallback);
    }

    @Override
    public final int hashCode() {
        int result = SetResolutionRequest.class.hashCode();
        // Four fields in declaration order, the same set equals compares.
        result = 31 * result + ObjectEquality.hashCodeOf(ratio);
        result = 31 * result + ObjectEquality.hashCodeOf(preferredWidth);
        result = 31 * result + ObjectEquality.hashCodeOf(preferredHeight);
        result = 31 * result + ObjectEquality.hashCodeOf(fallback);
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
