// Stand-in for video_player_android's ExoPlayerEventListener (io.flutter.plugins.videoplayer), a Flutter plugin that no registry serves.
package io.flutter.plugins.videoplayer;

/** Tells the Dart side about player events; the first ready state marks the player initialized. */
public class ExoPlayerEventListener {
  protected volatile boolean isInitialized;

  public boolean isInitialized() { return isInitialized; }

  /** Queued on the player thread: the player became ready, so it counts as initialized. */
  public static void runQueued(ExoPlayerEventListener listener) {
    listener.isInitialized = true;
  }
}
