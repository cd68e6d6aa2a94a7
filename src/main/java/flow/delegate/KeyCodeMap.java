/*
 * Builds a table once, at class load, that maps enum ordinals to case numbers 1 to 9; the table is
 * sized by the enum's values array. Index 6 gets 3 and indexes 2 to 5 get 4 to 7, so the case
 * numbers do not follow index order. Any slot that is never written stays 0.
 */
package flow.delegate;

public abstract class KeyCodeMap {
    // Ordinal-to-case table; entries whose constant is missing are skipped.
    public static final int[] keyCodeMap;

    static {
        int[] result;
        // The array must have at least nine slots. An index past its end throws
        // ArrayIndexOutOfBoundsException, which the NoSuchFieldError handlers do not catch.
        int[] values = new int[enums.PluginContextHolder.values(9).length];
        try {
            values[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            values[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            values[6] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            values[2] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            values[3] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            values[4] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            values[5] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            values[7] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            values[8] = 9;
            result = values;
        } catch (NoSuchFieldError ignored) {
            result = values;
        }
        keyCodeMap = result;
    }
}
