// Stand-in for ffmpeg_kit_flutter's FFmpegKitFlutterMethodResultHandler (com.antonkarpenko.ffmpegkit), a Flutter plugin that no registry serves;
// only the static the app calls (R8 name of its posted event lambda) is here.
package com.antonkarpenko.ffmpegkit;

import io.flutter.plugin.common.EventChannel;

public final class FFmpegKitFlutterMethodResultHandler {
  private FFmpegKitFlutterMethodResultHandler() {}

  /** Sends one event (a log, statistics or session-complete map) to the Dart side. */
  public static void d(EventChannel.EventSink eventSink, Object event) {
    eventSink.success(event);
  }
}
