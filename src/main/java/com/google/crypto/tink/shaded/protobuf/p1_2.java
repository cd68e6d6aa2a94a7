package com.google.crypto.tink.shaded.protobuf;

/**
 * Static helpers of the app that the minified build placed in this package (they are not part of
 * Tink). Add further members here as their callers need them.
 */
public final class p1_2 {

    private p1_2() {
    }

    /**
     * The corner treatment for a shape appearance corner family: 1 (cut) gives a cut corner, 0
     * (rounded) and any other value a rounded one, as Material does.
     */
    public static com.google.android.material.shape.CornerTreatment b(int cornerFamily) {
        if (cornerFamily == 1) {
            return new com.google.android.material.shape.CutCornerTreatment();
        }
        return new com.google.android.material.shape.RoundedCornerTreatment();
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
