// Stand-in for cloud_firestore's FlutterFirebaseFirestorePlugin (io.flutter.plugins.firebase.firestore), a Flutter plugin that no registry serves;
// only the statics the app calls (R8 names of its host-call lambdas) are here, with the app state kept in memory.
package io.flutter.plugins.firebase.firestore;

import com.google.firebase.firestore.Transaction;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterFirebaseFirestorePlugin implements FlutterPlugin {
  private static final Map<String, List<Object>> committedWrites = new HashMap<>();
  private static final Map<String, String> indexConfigurations = new HashMap<>();
  private static final Map<String, Boolean> indexAutoCreation = new HashMap<>();

  private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    transactions.clear();
  }

  public Transaction getTransaction(String transactionId) { return transactions.get(transactionId); }

  /** Write batch commit: the writes are kept for the app and the call succeeds. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void H(GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp app, List<?> writes,
      GeneratedAndroidFirebaseFirestore.Result result) {
    synchronized (committedWrites) {
      committedWrites.computeIfAbsent(app.key(), k -> new ArrayList<>()).addAll(writes == null ? List.of() : writes);
    }
    result.success(null);
  }

  /** Persistent-cache index manager request. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void y(GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp app,
      GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest request,
      GeneratedAndroidFirebaseFirestore.Result result) {
    synchronized (indexAutoCreation) {
      switch (request) {
        case ENABLE_INDEX_AUTO_CREATION: indexAutoCreation.put(app.key(), true); break;
        case DISABLE_INDEX_AUTO_CREATION: indexAutoCreation.put(app.key(), false); break;
        case DELETE_ALL_INDEXES: indexConfigurations.remove(app.key()); break;
      }
    }
    result.success(null);
  }

  /** Sets the index configuration (JSON text) of the app. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void L(GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp app, String indexConfiguration,
      GeneratedAndroidFirebaseFirestore.Result result) {
    synchronized (indexAutoCreation) {
      indexConfigurations.put(app.key(), indexConfiguration);
    }
    result.success(null);
  }

  /** A transaction started: it is kept under its Dart-side id. */
  public static void K(FlutterFirebaseFirestorePlugin plugin, String transactionId, Transaction transaction) {
    plugin.transactions.put(transactionId, transaction);
  }
}
