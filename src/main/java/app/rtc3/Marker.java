package app.rtc3;

/** Marker interface. */
public interface Marker {
}
