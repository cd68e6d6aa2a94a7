package state;

/**
 * The channel a pipeline step reads from or is given as its next step's input; EmptyChannel is the
 * one without data.
 */
public interface CallError {
}
