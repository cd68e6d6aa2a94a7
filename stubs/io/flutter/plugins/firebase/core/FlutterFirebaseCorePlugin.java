// Stand-in for firebase_core's FlutterFirebaseCorePlugin (io.flutter.plugins.firebase.core), a Flutter plugin that no registry serves;
// only the statics the app calls (R8 names of its task lambdas) are here.
package io.flutter.plugins.firebase.core;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import java.util.HashMap;
import java.util.Map;

public class FlutterFirebaseCorePlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}

  /** Answers a call without a value from its task. */
  public static void h(GeneratedAndroidFirebaseCore.VoidResult result, Task<?> task) {
    if (task.isSuccessful()) result.success();
    else result.error(task.getException());
  }

  /** Answers a call with its task's value. */
  public static void o(GeneratedAndroidFirebaseCore.Result result, Task<?> task) {
    if (task.isSuccessful()) result.success(task.getResult());
    else result.error(task.getException());
  }

  /** Describes a Firebase app for the Dart side: its name, options and data collection setting. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void n(FlutterFirebaseCorePlugin plugin, FirebaseApp app, TaskCompletionSource tcs) {
    try {
      FirebaseOptions options = app.getOptions();
      Map<String, Object> optionsMap = new HashMap<>();
      optionsMap.put("apiKey", options.getApiKey());
      optionsMap.put("appId", options.getApplicationId());
      optionsMap.put("messagingSenderId", options.getGcmSenderId());
      optionsMap.put("projectId", options.getProjectId());
      optionsMap.put("databaseURL", options.getDatabaseUrl());
      optionsMap.put("storageBucket", options.getStorageBucket());
      Map<String, Object> appMap = new HashMap<>();
      appMap.put("name", app.getName());
      appMap.put("options", optionsMap);
      appMap.put("isAutomaticDataCollectionEnabled", app.isDataCollectionDefaultEnabled());
      tcs.setResult(appMap);
    } catch (Exception e) {
      tcs.setException(e);
    }
  }
}
