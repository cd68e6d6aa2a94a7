// Stand-in for firebase_auth's FlutterFirebaseAuthPluginException (io.flutter.plugins.firebase.auth), a Flutter plugin that no registry serves.
package io.flutter.plugins.firebase.auth;

/** An auth failure as the Dart side receives it: a code and a message. */
public class FlutterFirebaseAuthPluginException extends Exception {
  private final String code;

  public FlutterFirebaseAuthPluginException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() { return code; }

  /** Turns any exception (or none) into the form the Dart side understands. */
  public static FlutterFirebaseAuthPluginException parserExceptionToFlutter(Exception nativeException) {
    if (nativeException == null) {
      return new FlutterFirebaseAuthPluginException("UNKNOWN", "An unknown error has occurred.");
    }
    if (nativeException instanceof FlutterFirebaseAuthPluginException) {
      return (FlutterFirebaseAuthPluginException) nativeException;
    }
    String message = nativeException.getMessage();
    return new FlutterFirebaseAuthPluginException("UNKNOWN", message != null ? message : "An unknown error has occurred.");
  }
}
