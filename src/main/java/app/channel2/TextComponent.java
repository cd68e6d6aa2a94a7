/*
 * Immutable text-styling value: placement, a font size ratio with a maximum and minimum, a color,
 * a bold flag, a maximum length and a maximum width in dp. Equality and printing cover all eight
 * fields. The hash mixes two hashing helpers and a different folding order from the sibling value
 * classes.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

/**
 * TextComponent — 텍스트 컴포넌트.
 *
 * placement 필드를 통해 컴포넌트 위치 전달.
 * textColorArgb: ARGB 색상 값.
 */
public final class TextComponent {
    public final ComponentPlacement placement;
    public final Double fontSizeRatio;
    public final Double maxFontSize;
    /**
     * Nothing here checks that minFontSize is at most maxFontSize, or that either is positive.
     * Both are stored as given.
     */
    public final Double minFontSize;
    /**
     * A Long holds opaque black, 0xFF000000, as 4278190080. In a Java int, the same bits would
     * read as -16777216.
     */
    public final Long textColorArgb;
    public final Boolean bold;
    public final Long maxLength;
    public final Double maxWidthDp;
    
    /**
     * Assigns each argument directly, with no null checks or range checks.
     */
    public TextComponent(ComponentPlacement placement, Double fontSizeRatio, Double maxFontSize, Double minFontSize, Long textColorArgb, Boolean bold, Long maxLength, Double maxWidthDp) {
        super();
        this.placement = placement;
        this.fontSizeRatio = fontSizeRatio;
        this.maxFontSize = maxFontSize;
        this.minFontSize = minFontSize;
        this.textColorArgb = textColorArgb;
        this.bold = bold;
        this.maxLength = maxLength;
        this.maxWidthDp = maxWidthDp;
    }
    
    @Override
    public boolean equals(Object other) {
        // The exact-class test means only another TextComponent can be equal. Null is rejected
        // before the identity check.
        if (other == null || !other.getClass().equals(TextComponent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        final TextComponent that = (TextComponent) other;
        // Compares the eight fields in declaration order, stopping at the first mismatch.
        return AudioDebugConfig.deepEquals(this.placement, that.placement) && AudioDebugConfig.deepEquals(this.fontSizeRatio, that.fontSizeRatio) && AudioDebugConfig.deepEquals(this.maxFontSize, that.maxFontSize) && AudioDebugConfig.deepEquals(this.minFontSize, that.minFontSize) && AudioDebugConfig.deepEquals(this.textColorArgb, that.textColorArgb) && AudioDebugConfig.deepEquals(this.bold, that.bold) && AudioDebugConfig.deepEquals(this.maxLength, that.maxLength) && AudioDebugConfig.deepEquals(this.maxWidthDp, that.maxWidthDp);
    }
    
    @Override
    public int hashCode() {
        // Unlike the sibling classes, this hash multiplies after adding. The seed is multiplied by
        // 31, then each field contributes (hash + result) * 31.
        int result = TextComponent.class.hashCode() * 31;
        result = (AudioDebugConfig.deepHash(this.placement) + result) * 31;
        // The three Double fields go through Logger2.combineHash while the others use deepHash.
        // equals must keep comparing the same eight fields for the two to stay consistent.
        result = Logger2.combineHash(this.fontSizeRatio, result, 31);
        result = Logger2.combineHash(this.maxFontSize, result, 31);
        result = Logger2.combineHash(this.minFontSize, result, 31);
        result = (AudioDebugConfig.deepHash(this.textColorArgb) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.bold) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.maxLength) + result) * 31;
        // The last field is added without a trailing multiply. Note that maxWidthDp, also a
        // Double, goes through deepHash, not combineHash.
        return AudioDebugConfig.deepHash(this.maxWidthDp) + result;
    }
    
    @Override
    public String toString() {
        return "TextComponent(placement="
              + this.placement
              + ", fontSizeRatio="
              + this.fontSizeRatio
              + ", maxFontSize="
              + this.maxFontSize
              + ", minFontSize="
              + this.minFontSize
              + ", textColorArgb="
              + this.textColorArgb
              + ", bold="
              + this.bold
              + ", maxLength="
              + this.maxLength
              + ", maxWidthDp="
              + this.maxWidthDp
              + ")";
    }
}
