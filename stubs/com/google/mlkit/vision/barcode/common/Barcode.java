// Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common); see InputImage.
package com.google.mlkit.vision.barcode.common;

/** One code found in an image. */
public class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The code's text as encoded. */
    public String getRawValue() {
        return rawValue;
    }
}
