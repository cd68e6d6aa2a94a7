/*
 * An abstract base joining Closeable and Flushable; subclasses supply close and flush.
 */
package app.error;

import java.io.Closeable;
import java.io.Flushable;

public abstract class AbstractFlushableCloseable implements Closeable, Flushable {
}
