/*
 * Identity Transform: returns the value unchanged and ignores the source.
 */
package transform;

import stream.Source;

public final class NoOpTransform implements Transform {
    @Override
    public final long transform(Source source, long value) {
        return value;
    }
}
