package app.media3;

/**
 * Holds one static int counter shared process-wide, with no synchronisation here.
 */
public abstract class Counter {
    public static int count;
}
