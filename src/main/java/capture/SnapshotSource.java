/*
 * Supplies a ScreenBackendSnapshot on demand through its single snapshot method.
 */
package capture;

public interface SnapshotSource {
  ScreenBackendSnapshot snapshot();
}
