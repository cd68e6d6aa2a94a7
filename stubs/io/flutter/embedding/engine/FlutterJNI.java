// Stand-in for the Flutter embedding's FlutterJNI (io.flutter.embedding.engine), not served by any registry.
package io.flutter.embedding.engine;

/** Only the image header callback; there is no native engine here to hand the size to. */
public class FlutterJNI {
    /** Image header callback: the decode identified by token has an image of width x height. */
    public static void b(int width, int height, long token) {
    }
}
