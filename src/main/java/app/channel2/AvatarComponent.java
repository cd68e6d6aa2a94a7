/*
 * Immutable avatar description: a placement, a size ratio bounded by minimum and maximum dp
 * values, and the style of the initial letter. equals compares all five fields with
 * AudioDebugConfig.deepEquals. hashCode folds the fields in declaration order and sends the three
 * Double fields through Logger2.combineHash.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

import util.Logger2;

public final class AvatarComponent {
    public final ComponentPlacement placement;
    public final Double sizeRatio;
    public final Double minSizeDp;
    public final Double maxSizeDp;
    public final InitialLetterStyle letterStyle;

    public AvatarComponent(ComponentPlacement placement, Double sizeRatio, Double minSizeDp, Double maxSizeDp, InitialLetterStyle letterStyle) {
        this.placement = placement;
        this.sizeRatio = sizeRatio;
        this.minSizeDp = minSizeDp;
        this.maxSizeDp = maxSizeDp;
        this.letterStyle = letterStyle;
    }

    @Override
    public boolean equals(Object other) {
        // Requires exactly this class; null fails before the identity check.
        if (other == null || !other.getClass().equals(AvatarComponent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        AvatarComponent that = (AvatarComponent) other;
        return AudioDebugConfig.deepEquals(placement, that.placement) && AudioDebugConfig.deepEquals(sizeRatio, that.sizeRatio) && AudioDebugConfig.deepEquals(minSizeDp, that.minSizeDp) && AudioDebugConfig.deepEquals(maxSizeDp, that.maxSizeDp) && AudioDebugConfig.deepEquals(letterStyle, that.letterStyle);
    }

    @Override
    public int hashCode() {
        int h = AvatarComponent.class.hashCode();
        h = h * 31 + AudioDebugConfig.deepHash(placement);
        // sizeRatio gets the running hash already multiplied by 31. minSizeDp and maxSizeDp take
        // the hash as it is, and letterStyle is added with no multiplier. Reordering these steps
        // changes every hash value.
        h = Logger2.combineHash(sizeRatio, h * 31, 31);
        h = Logger2.combineHash(minSizeDp, h, 31);
        h = Logger2.combineHash(maxSizeDp, h, 31);
        h = h + AudioDebugConfig.deepHash(letterStyle);
        return h;
    }

    @Override
    public String toString() {
        return "AvatarComponent(placement=" + placement + ", sizeRatio=" + sizeRatio + ", minSizeDp=" + minSizeDp + ", maxSizeDp=" + maxSizeDp + ", letterStyle=" + letterStyle + ")";
    }
}
