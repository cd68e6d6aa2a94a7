/*
 * Immutable icon description: placement, icon name, an ARGB color held as a Long, a size ratio
 * with maximum and minimum sizes, and a style string. equals checks all seven fields with
 * AudioDebugConfig.deepEquals, and hashCode mixes them in declaration order. toString builds most
 * of the text in a StringBuilder and hands the last field and the closing parenthesis to
 * StringFormat.appendToString.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

import util.Logger2;

public final class IconComponent {
    public final ComponentPlacement placement;
    public final String icon;
    public final Long colorArgb;
    public final Double sizeRatio;
    public final Double maxSize;
    public final Double minSize;
    public final String style;

    /**
     * Stores every argument as given, with no checks, so any field may be null and reaches the
     * equality and hash helpers as null.
     */
    public IconComponent(ComponentPlacement placement, String icon, Long colorArgb, Double sizeRatio, Double maxSize, Double minSize, String style) {
        this.placement = placement;
        this.icon = icon;
        this.colorArgb = colorArgb;
        this.sizeRatio = sizeRatio;
        this.maxSize = maxSize;
        this.minSize = minSize;
        this.style = style;
    }

    @Override
    public boolean equals(Object other) {
        // Requires exactly this class; null fails before the identity shortcut.
        if (other == null || !other.getClass().equals(IconComponent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        IconComponent that = (IconComponent) other;
        return AudioDebugConfig.deepEquals(placement, that.placement) && AudioDebugConfig.deepEquals(icon, that.icon) && AudioDebugConfig.deepEquals(colorArgb, that.colorArgb) && AudioDebugConfig.deepEquals(sizeRatio, that.sizeRatio) && AudioDebugConfig.deepEquals(maxSize, that.maxSize) && AudioDebugConfig.deepEquals(minSize, that.minSize) && AudioDebugConfig.deepEquals(style, that.style);
    }

    @Override
    public int hashCode() {
        // Starts from the class hash. placement, icon and colorArgb each multiply the running hash
        // by 31 before adding their own hash.
        int h = IconComponent.class.hashCode();
        h = h * 31 + AudioDebugConfig.deepHash(placement);
        h = h * 31 + AudioDebugConfig.deepHash(icon);
        h = h * 31 + AudioDebugConfig.deepHash(colorArgb);
        // Double fields go through Logger2.combineHash with the running hash. Only the first one is
        // pre-multiplied by 31, and style is added unmultiplied. Keep this order, or cached hashes
        // change.
        h = Logger2.combineHash(sizeRatio, h * 31, 31);
        h = Logger2.combineHash(maxSize, h, 31);
        h = Logger2.combineHash(minSize, h, 31);
        h = h + AudioDebugConfig.deepHash(style);
        return h;
    }

    @Override
    public String toString() {
        // Only style goes through appendToString; every earlier field is appended straight to the
        // builder.
        return unnamed.StringFormat.appendToString(new StringBuilder("IconComponent(placement=").append(placement).append(", icon=").append(icon)
                .append(", colorArgb=").append(colorArgb).append(", sizeRatio=").append(sizeRatio).append(", maxSize=").append(maxSize)
                .append(", minSize=").append(minSize).append(", style="), style, ")");
    }
}
