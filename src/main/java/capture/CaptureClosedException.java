/*
 * Unchecked IllegalStateException with a fixed message about the capture lifecycle closing.
 */
package capture;

public final class CaptureClosedException extends IllegalStateException {
  public CaptureClosedException() {
    super("Capture lifecycle is closing");
  }
}
