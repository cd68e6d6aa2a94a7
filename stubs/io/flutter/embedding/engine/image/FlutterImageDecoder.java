// Stand-in for the Flutter embedding's FlutterImageDecoder (io.flutter.embedding.engine.image), not served by any registry.
package io.flutter.embedding.engine.image;

/** Only the header listener type. */
public final class FlutterImageDecoder {

    private FlutterImageDecoder() {
    }

    /** Told the size of an image once its header is decoded. */
    public interface HeaderListener {
        void onImageHeader(int width, int height);
    }
}
