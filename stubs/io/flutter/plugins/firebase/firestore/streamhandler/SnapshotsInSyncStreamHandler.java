// Stand-in for cloud_firestore's SnapshotsInSyncStreamHandler (io.flutter.plugins.firebase.firestore.streamhandler), a Flutter plugin that no registry serves.
package io.flutter.plugins.firebase.firestore.streamhandler;

import io.flutter.plugin.common.EventChannel;

public final class SnapshotsInSyncStreamHandler {
  private SnapshotsInSyncStreamHandler() {}

  /** All snapshot listeners are in sync: tells the listener with an empty event. */
  public static void runQueued(EventChannel.EventSink events) {
    events.success(null);
  }
}
