/*
 * Builds strings by plain concatenation, either as a finished String or as an open StringBuilder
 * that one of the finishing methods later closes. Many methods repeat or delegate to another:
 * concatThree and format(Object, Object, Object) call the three-argument concat, openWith calls
 * builder, startFields calls newBuilder, and appendAndClose, appendToString and formatStatus call
 * appendAndFinish. A null piece comes out as "null", as Java string concatenation and
 * StringBuilder.append render it.
 */
package unnamed;

/**
 * The string building that toString methods, error messages and Pigeon channel names share. Each
 * method takes its pieces in a fixed order: a value first means "prefix + value + ...", text first
 * means the pieces in the order given.
 */
public final class StringFormat {
    private StringFormat() {
    }

    public static String concat(Object first, Object second) {
        // String.valueOf makes the expression a string concatenation rather than addition, so
        // concat(1, 2) gives "12", not 3.
        return String.valueOf(first) + second;
    }

    /** A number first: prefix + number. */
    public static String concat(int value, String prefix) {
        // The value comes first in the arguments but last in the result: concat(5, "id=") gives
        // "id=5".
        return prefix + value;
    }

    public static String concat(Object first, Object second, Object third) {
        return String.valueOf(first) + second + third;
    }

    public static String concatThree(Object first, Object second, Object third) {
        return concat(first, second, third);
    }

    public static String concatNumber(int value, String prefix) {
        // Gives the same text as concat(int, String) and joinInt.
        return prefix + value;
    }

    public static String joinInt(int value, String prefix) {
        return prefix + value;
    }

    /** Pigeon channel name: the base name plus the already separated suffix ("" or ".suffix"). */
    public static String channelName(String base, String separatedSuffix) {
        return base + separatedSuffix;
    }

    public static String format(Object first, Object second, Object third) {
        return concat(first, second, third);
    }

    public static String format(int value, String prefix, String suffix) {
        // format(3, "n=", ";") gives "n=3;".
        return prefix + value + suffix;
    }

    public static String withLong(long value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * The argument order differs from the output order: withTwoInts(1, "(", 2, ", ", ")") gives
     * "(1, 2)".
     */
    public static String withTwoInts(int first, String prefix, int second, String middle, String suffix) {
        return prefix + first + middle + second + suffix;
    }

    public static String formatPair(Object first, String prefix, Object second, String middle, String suffix) {
        return prefix + first + middle + second + suffix;
    }

    /**
     * Takes its pieces in output order, unlike formatPair, which takes first before prefix; with
     * the same pieces both give the same text.
     */
    public static String joinFields(String prefix, Object first, String middle, Object second, String suffix) {
        return prefix + first + middle + second + suffix;
    }

    /** prefix + value + middle, left open for more fields. */
    public static StringBuilder builder(Object value, String prefix, String middle) {
        // builder(7, "a=", ", b=") returns a builder holding "a=7, b=", ready for the last value
        // and suffix.
        return new StringBuilder(prefix).append(value).append(middle);
    }

    public static StringBuilder openWith(Object value, String prefix, String middle) {
        return builder(value, prefix, middle);
    }

    public static StringBuilder joinLongPrefix(long value, String prefix, String middle) {
        return new StringBuilder(prefix).append(value).append(middle);
    }

    public static StringBuilder appendTwoInts(int first, String prefix, int second, String middle, String end) {
        return new StringBuilder(prefix).append(first).append(middle).append(second).append(end);
    }

    /** prefix + first + middle + second + end, left open for more fields. */
    public static StringBuilder newBuilder(String prefix, Object first, String middle, Object second, String end) {
        return new StringBuilder(prefix).append(first).append(middle).append(second).append(end);
    }

    public static StringBuilder startFields(String prefix, Object first, String middle, Object second, String end) {
        return newBuilder(prefix, first, middle, second, end);
    }

    /** Closes an open builder with its last value and suffix. */
    public static String appendAndFinish(StringBuilder builder, Object value, String suffix) {
        // Appends to the builder it is given and returns that builder's whole text, so calling it
        // twice on one builder appends twice; after the builder example, appendAndFinish(b, 9,
        // ")") gives "a=7, b=9)".
        return builder.append(value).append(suffix).toString();
    }

    public static String appendAndClose(StringBuilder builder, Object value, String suffix) {
        return appendAndFinish(builder, value, suffix);
    }

    public static String appendToString(StringBuilder builder, Object value, String suffix) {
        return appendAndFinish(builder, value, suffix);
    }

    public static String formatStatus(StringBuilder builder, Object value, String suffix) {
        return appendAndFinish(builder, value, suffix);
    }

    public static String joinLongSuffix(StringBuilder builder, long value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    public static String appendLongAndClose(StringBuilder builder, long value, String suffix) {
        return joinLongSuffix(builder, value, suffix);
    }

    /**
     * Unlike the other finishing methods, this one takes the builder last.
     */
    public static String suffixInt(int value, String suffix, StringBuilder builder) {
        return builder.append(value).append(suffix).toString();
    }

    public static String appendAll(StringBuilder builder, Object first, String middle, Object second, String suffix) {
        // Closes an open builder with two more fields: a middle text between them, then the
        // suffix.
        return builder.append(first).append(middle).append(second).append(suffix).toString();
    }
}
