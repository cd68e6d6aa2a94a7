// Stand-in for cloud_firestore's LoadBundleStreamHandler (io.flutter.plugins.firebase.firestore.streamhandler), a Flutter plugin that no registry serves.
package io.flutter.plugins.firebase.firestore.streamhandler;

import io.flutter.plugin.common.EventChannel;
import java.util.HashMap;
import java.util.Map;

public class LoadBundleStreamHandler implements EventChannel.StreamHandler {
  private volatile EventChannel.EventSink eventSink;

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    eventSink = events;
  }

  @Override
  public void onCancel(Object arguments) {
    eventSink = null;
  }

  /** Loading failed: the error goes to the listener and the stream is closed. */
  public static void a(LoadBundleStreamHandler handler, EventChannel.EventSink events, Exception error) {
    Map<String, Object> details = new HashMap<>();
    details.put("code", "unknown");
    details.put("message", error.getMessage());
    events.error("firebase_firestore", error.getMessage(), details);
    handler.onCancel(null);
  }
}
