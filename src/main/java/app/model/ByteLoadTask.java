package app.model;

/** The handler a CallState is given once its work is started; CallState only keeps it. */
public abstract class ByteLoadTask {
}
