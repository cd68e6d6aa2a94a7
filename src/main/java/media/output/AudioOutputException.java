/*
 * Checked exception that carries a failed write's error code and whether the caller may retry; the
 * message includes the code.
 */
package media.output;

public final class AudioOutputException extends Exception {
    public final int errorCode;
    public final boolean retryable;

    public AudioOutputException(int errorCode, boolean retryable) {
        super("AudioOutput write failed: " + errorCode);

        this.retryable = retryable;
        this.errorCode = errorCode;
    }
}
