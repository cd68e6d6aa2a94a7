package action;

/**
 * The change an app.audio2.Operation carries; the operation compares and hashes it with equals and
 * hashCode and calls nothing else on it.
 */
public interface Action {
}
