/*
 * Immutable style for an avatar's initial letter: two lists of background ARGB colors, a text
 * color, a font size ratio and a letter case string. equals compares all five fields with
 * AudioDebugConfig.deepEquals. hashCode folds them in order and sends the single Double field
 * through Logger2.combineHash.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

import util.Logger2;

import java.util.List;

public final class InitialLetterStyle {
    public final List<Long> bgColorsArgb;
    public final List<Long> bgEndColorsArgb;
    public final Long textColorArgb;
    public final Double fontSizeRatio;
    public final String letterCase;

    /**
     * Both color lists are kept by reference, so later changes the caller makes to them show up in
     * equals, hashCode and toString.
     */
    public InitialLetterStyle(List<Long> bgColorsArgb, List<Long> bgEndColorsArgb, Long textColorArgb, Double fontSizeRatio, String letterCase) {
        this.bgColorsArgb = bgColorsArgb;
        this.bgEndColorsArgb = bgEndColorsArgb;
        this.textColorArgb = textColorArgb;
        this.fontSizeRatio = fontSizeRatio;
        this.letterCase = letterCase;
    }

    @Override
    public boolean equals(Object other) {
        // Requires exactly this class; null is rejected first.
        if (other == null || !other.getClass().equals(InitialLetterStyle.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        InitialLetterStyle that = (InitialLetterStyle) other;
        return AudioDebugConfig.deepEquals(bgColorsArgb, that.bgColorsArgb) && AudioDebugConfig.deepEquals(bgEndColorsArgb, that.bgEndColorsArgb) && AudioDebugConfig.deepEquals(textColorArgb, that.textColorArgb) && AudioDebugConfig.deepEquals(fontSizeRatio, that.fontSizeRatio) && AudioDebugConfig.deepEquals(letterCase, that.letterCase);
    }

    @Override
    public int hashCode() {
        int h = InitialLetterStyle.class.hashCode();
        h = h * 31 + AudioDebugConfig.deepHash(bgColorsArgb);
        h = h * 31 + AudioDebugConfig.deepHash(bgEndColorsArgb);
        h = h * 31 + AudioDebugConfig.deepHash(textColorArgb);
        // fontSizeRatio receives the hash already multiplied by 31, and letterCase is then added
        // with no multiplier. Changing this sequence changes every hash value.
        h = Logger2.combineHash(fontSizeRatio, h * 31, 31);
        h = h + AudioDebugConfig.deepHash(letterCase);
        return h;
    }

    @Override
    public String toString() {
        return unnamed.StringFormat.appendToString(new StringBuilder("InitialLetterStyle(bgColorsArgb=").append(bgColorsArgb)
                .append(", bgEndColorsArgb=").append(bgEndColorsArgb).append(", textColorArgb=").append(textColorArgb).append(", fontSizeRatio=")
                .append(fontSizeRatio).append(", letterCase="), letterCase, ")");
    }
}
