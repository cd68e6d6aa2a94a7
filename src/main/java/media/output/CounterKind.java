package media.output;

/**
 * The second value of a {@link MediaPair} and the timing of an {@link AudioFormatConfig}. Both
 * only hold it; no caller reads a member of it.
 */
public final class CounterKind {
}
