/*
 * Dot pattern item that passes its type and optional length to the base and always prints as
 * "[Dot]".
 */
package maps.model;

public final class DotPattern extends PatternItem {
    public DotPattern(int type, Float length) {
        super(type, length);
    }

    @Override
    public final String toString() {
        return "[Dot]";
    }
}
