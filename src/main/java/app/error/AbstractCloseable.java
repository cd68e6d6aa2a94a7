/*
 * An abstract Closeable with no members; subclasses supply close.
 */
package app.error;

import java.io.Closeable;

public abstract class AbstractCloseable implements Closeable {
}
