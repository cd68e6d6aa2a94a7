// Stand-in for firebase_core's Pigeon types (io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore), a Flutter plugin that no registry serves.
package io.flutter.plugins.firebase.core;

public final class GeneratedAndroidFirebaseCore {
  private GeneratedAndroidFirebaseCore() {}

  /** The reply of a host call that gives a value (not generic here: the app names it without one). */
  public interface Result {
    void success(Object result);

    void error(Throwable error);
  }

  public interface VoidResult {
    void success();

    void error(Throwable error);
  }
}
