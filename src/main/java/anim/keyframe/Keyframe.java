/*
 * Holds one animation segment: a start and end value, a start frame and an optional end frame, and
 * either one interpolator or separate x and y interpolators. getStartProgress and getEndProgress
 * turn those frames into fractions of the composition's frame range. Each is computed on first
 * call and cached in startProgress or endProgress, with Float.MIN_VALUE marking "not computed".
 * getEndProgress builds on getStartProgress. Keyframes made without a composition skip the
 * arithmetic and report 0 and 1. isStatic tells callers whether any interpolator was given.
 */
package anim.keyframe;

import android.graphics.PointF;
import android.view.animation.BaseInterpolator;
import android.view.animation.Interpolator;

import anim.model.Composition;

import anim.value.AnimatableValue;

/**
 * Value of an animation between a start frame and an optional end frame.
 */
public class Keyframe {
    public final Composition composition;

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative number, and serves here only
     * as the "not yet computed" marker that both progress getters test for.
     */
    public float startProgress = Float.MIN_VALUE;
    public float endProgress = Float.MIN_VALUE;

    public final float startFrame;
    public Float endFrame;

    public final Object startValue;
    public Object endValue;

    public final Interpolator interpolator;
    public final Interpolator xInterpolator;
    public final Interpolator yInterpolator;

    public float cachedStartValue = -3.9876458E06F;
    public float cachedEndValue = -3.9876458E06F;

    public int cachedStartInt = 784923401;
    public int cachedEndInt = 784923401;

    public PointF startPoint = null;
    public PointF endPoint = null;

    public Keyframe(
            Composition composition,
            Object startValue,
            Object endValue,
            BaseInterpolator interpolator,
            float startFrame,
            Float endFrame
    ) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        // This constructor takes a single interpolator, so the per-axis interpolators stay null.
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(
            Composition composition,
            Object startValue,
            Object endValue,
            BaseInterpolator xInterpolator,
            BaseInterpolator yInterpolator,
            float startFrame
    ) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        // With endFrame null, getEndProgress reports 1 for a keyframe that has a composition.
        this.endFrame = null;
    }

    /**
     * Constant keyframe: the same data is both start and end value, and no interpolator is set, so
     * isStatic is true. With no composition, the progress getters return 0 and 1.
     */
    public Keyframe(Object data) {
        this.composition = null;

        this.startValue = data;
        this.endValue = data;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        // The frame range runs from the smallest positive float to the largest float.
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    public Keyframe(AnimatableValue value1, AnimatableValue value2) {
        this.composition = null;
        this.startValue = value1;
        this.endValue = value2;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    public Keyframe(
            Composition composition,
            Object startValue,
            Object endValue,
            Interpolator interpolator,
            Interpolator xInterpolator,
            Interpolator yInterpolator,
            float startFrame,
            Float endFrame
    ) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Progress of the end frame within the composition.
     */
    public final float getEndProgress() {
        // A keyframe without a composition always spans to the end, so 1 is returned and nothing
        // is cached.
        if (composition == null) {
            return 1f;
        } else if (endProgress == Float.MIN_VALUE) {
            //noinspection ConstantConditions
            if (endFrame == null) {
                endProgress = 1f;
            } else {
                float durationFrames = composition.endFrame - composition.startFrame;
                // Example: the composition runs from frame 0 to 60, startFrame is 15 and endFrame
                // is 45. Start progress is 15/60 = 0.25, this term is 30/60 = 0.5, and end
                // progress is 0.75.
                double endFrameProgress = (double) (endFrame - startFrame) / durationFrames;
                endProgress = (float) (getStartProgress() + endFrameProgress);
            }
        }
        return endProgress;
    }

    public final float getStartProgress() {
        if (composition == null) {
            return 0f;
        } else if (startProgress == Float.MIN_VALUE) {
            float durationFrames = composition.endFrame - composition.startFrame;
            // Offset from the composition's first frame, divided by its length. With a zero-length
            // composition this divides by zero.
            startProgress = (startFrame - composition.startFrame) / durationFrames;
        }
        return startProgress;
    }

    @Override
    public final String toString() {
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}';
    }

    /**
     * True only when all three interpolators are null, as in the Object constructor and the
     * AnimatableValue-pair constructor.
     */
    public final boolean isStatic() {
        return interpolator == null && xInterpolator == null && yInterpolator == null;
    }
}
