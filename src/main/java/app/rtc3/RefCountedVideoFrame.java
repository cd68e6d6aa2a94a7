/*
 * Video frame exposing its width, height and retain/release reference counting.
 */
package app.rtc3;

public interface RefCountedVideoFrame {
    int getHeight();
    int getWidth();
    void release();
    void retain();
}
