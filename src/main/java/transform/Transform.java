/*
 * Maps a long value, given the Source it relates to.
 */
package transform;

import stream.Source;

public interface Transform {
    long transform(Source source, long value);
}
