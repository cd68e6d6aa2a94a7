// Stand-in for firebase_auth's FlutterFirebaseAuthUser (io.flutter.plugins.firebase.auth), a Flutter plugin that no registry serves
// (nor is firebase-auth, so no user is ever signed in here).
package io.flutter.plugins.firebase.auth;

public class FlutterFirebaseAuthUser {
  /** Gets the current user's ID token; with no signed-in user it fails as the plugin does. */
  @SuppressWarnings({"rawtypes"})
  public static void F(GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp app, GeneratedAndroidFirebaseAuth.Result result,
      Boolean forceRefresh) {
    result.error(new FlutterFirebaseAuthPluginException("NO_CURRENT_USER", "No user currently signed in."));
  }
}
