// Stand-in for video_player_android's VideoPlayerPlugin (io.flutter.plugins.videoplayer), a Flutter plugin that no registry serves;
// the statics the app calls (R8 names of its asset-key lambdas), and the player APIs set up on VideoPlayers.
package io.flutter.plugins.videoplayer;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import java.io.File;

/**
 * The asset lookup keys follow the Flutter loader: an asset lives under "flutter_assets", and an
 * asset of a package under "flutter_assets/packages/<package>".
 */
public class VideoPlayerPlugin implements FlutterPlugin {
  private static final String FLUTTER_ASSETS_DIR = "flutter_assets";

  public VideoPlayerPlugin() {}

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    AndroidVideoPlayerApi.Companion.setUp(binding.getBinaryMessenger(), new VideoPlayers(binding.getBinaryMessenger()));
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    AndroidVideoPlayerApi.Companion.setUp(binding.getBinaryMessenger(), null);
  }

  /** Lookup key of an asset of a package. */
  public static String a(FlutterInjector injector, String asset, String packageName) {
    return c(injector, "packages" + File.separator + packageName + File.separator + asset);
  }

  /** Lookup key of an app asset. */
  public static String c(FlutterInjector injector, String asset) {
    return FLUTTER_ASSETS_DIR + File.separator + asset;
  }
}
