/*
 * Immutable value describing a resolution result: width, height, a ViewKind ratio, an exact-match
 * flag and a raw list of options. Its equals, hashCode and toString all cover all five fields in
 * the same order.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import java.util.List;

public final class CameraResolutionResult {
    public final Long width;
    public final Long height;
    public final ViewKind ratio;
    public final Boolean exactMatch;
    public final List availableForRatio;
    
    /**
     * Stores each argument as given, with no null checks. The list reference is kept rather than
     * copied, so later changes to that list show up in equals, hashCode and toString.
     */
    public CameraResolutionResult(Long width, Long height, ViewKind ratio, Boolean exactMatch, List availableForRatio) {
        super();
        this.width = width;
        this.height = height;
        this.ratio = ratio;
        this.exactMatch = exactMatch;
        this.availableForRatio = availableForRatio;
    }
    
    @Override
    public boolean equals(Object other) {
        // Demands the exact runtime class, so only another CameraResolutionResult can be equal. A
        // null argument fails this test before the identity check is reached.
        if (other == null || !other.getClass().equals(CameraResolutionResult.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        final CameraResolutionResult that = (CameraResolutionResult) other;
        return AudioDebugConfig.deepEquals(this.width, that.width) && AudioDebugConfig.deepEquals(this.height, that.height) && AudioDebugConfig.deepEquals(this.ratio, that.ratio) && AudioDebugConfig.deepEquals(this.exactMatch, that.exactMatch) && AudioDebugConfig.deepEquals(this.availableForRatio, that.availableForRatio);
    }
    
    @Override
    public int hashCode() {
        // Seeds the hash with the Class object's hash, which is an identity hash and can differ
        // between runs. Keep these hash values in memory only; do not store them.
        var result = CameraResolutionResult.class.hashCode();
        // Each step multiplies by 31 and adds the next field's hash, with int overflow wrapping.
        // For example, if the seed were 1 and every field hashed to 0, the result would be 31^5 =
        // 28629151.
        result = 31 * result + AudioDebugConfig.deepHash(this.width);
        result = 31 * result + AudioDebugConfig.deepHash(this.height);
        result = 31 * result + AudioDebugConfig.deepHash(this.ratio);
        result = 31 * result + AudioDebugConfig.deepHash(this.exactMatch);
        result = 31 * result + AudioDebugConfig.deepHash(this.availableForRatio);
        return result;
    }
    
    @Override
    public String toString() {
        return "CameraResolutionResult(width="
              + this.width
              + ", height="
              + this.height
              + ", ratio="
              + this.ratio
              + ", exactMatch="
              + this.exactMatch
              + ", availableForRatio="
              + this.availableForRatio
              + ")";
    }
}
