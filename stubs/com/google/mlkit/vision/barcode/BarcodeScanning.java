// Stand-in for ML Kit's BarcodeScanning (com.google.mlkit.vision.barcode); see InputImage.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    /** A scanner for every format the decoder knows. */
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
