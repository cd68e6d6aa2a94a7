// Stand-in for cloud_firestore's Pigeon types (io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore), a Flutter plugin that no registry serves.
package io.flutter.plugins.firebase.firestore;

public final class GeneratedAndroidFirebaseFirestore {
  private GeneratedAndroidFirebaseFirestore() {}

  /** Which Firebase app and database a call is for. */
  public static final class FirestorePigeonFirebaseApp {
    private final String appName;
    private final String databaseURL;

    public FirestorePigeonFirebaseApp(String appName, String databaseURL) {
      this.appName = appName;
      this.databaseURL = databaseURL;
    }

    public String getAppName() { return appName; }
    public String getDatabaseURL() { return databaseURL; }

    /** Key of the app's state: app name and database. */
    String key() { return appName + "|" + databaseURL; }
  }

  public enum PersistenceCacheIndexManagerRequest {
    ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES
  }

  /** The reply of one host call. */
  public interface Result<T> {
    void success(T result);

    void error(Throwable error);
  }
}
