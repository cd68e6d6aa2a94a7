package com.google.crypto.tink.shaded.protobuf;

/**
 * Static helpers of the app that the minified build placed in this package (they are not part of
 * Tink). Add further members here as their callers need them.
 */
public final class p1_2 {

    private p1_2() {
    }

    /** Normalises an optional id: surrounding whitespace is trimmed, and a blank or null id gives null. */
    public static String o(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
