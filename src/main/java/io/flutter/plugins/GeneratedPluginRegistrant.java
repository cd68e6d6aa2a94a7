/*
 * Adds the app's Flutter plugins to one engine's plugin registry, in the fixed order of the blocks
 * below. Creating and adding each plugin share one try block, and a failure there is written to
 * the error log under TAG with the plugin's package name and class. Only Exception is caught, so
 * an Error thrown by a plugin still escapes and stops the plugins after it.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine. Each plugin is added on its own, so one that
 * fails to register does not keep the others out.
 */
@Keep
public final class GeneratedPluginRegistrant {
    /**
     * The log tag shared by every failure message below, so all registration errors can be
     * filtered together.
     */
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * Moving a block changes when that plugin is attached relative to the others, since each add
     * runs before the next plugin is even built.
     */
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            // The constructor runs inside the try, so an Exception thrown while building the
            // plugin is logged the same way as one thrown by add.
            flutterEngine.getPlugins().add(new app.audio3.AudioChannelPlugin());
        } catch (Exception e) {
            // The message pairs the plugin's package name with its class, and passing e also logs
            // the stack trace.
            Log.e(TAG, "Error registering plugin audio_channel, app.audio3.AudioChannelPlugin", e);
        }
        try {
            // Each later block repeats the same pattern, with only the plugin class and its log
            // message changing.
            flutterEngine.getPlugins().add(new app.asset.SafeguardPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin safeguard, app.asset.SafeguardPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.camerakit.CameraKitPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin camera_kit, app.camerakit.CameraKitPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.notification.NotificationPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin notification_sdk, app.notification.NotificationPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new applink.AppLaunchLinkPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin app_launch_link_sdk, applink.AppLaunchLinkPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new qrscanner.QrScannerPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin qr_scanner, qrscanner.QrScannerPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.calretro.editor.PictureEditorPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin picture_editor, com.calretro.editor.PictureEditorPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new passkeyapi.PasskeysPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin passkeys_android, passkeyapi.PasskeysPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new io.flutter.plugins.googlesignin.GoogleSignInPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin google_sign_in_android, io.flutter.plugins.googlesignin.GoogleSignInPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new io.flutter.plugins.imagepicker.ImagePickerPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin image_picker_android, io.flutter.plugins.imagepicker.ImagePickerPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin shared_preferences_android, io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new io.flutter.plugins.urllauncher.UrlLauncherPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin url_launcher_android, io.flutter.plugins.urllauncher.UrlLauncherPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new io.flutter.plugins.videoplayer.VideoPlayerPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin video_player_android, io.flutter.plugins.videoplayer.VideoPlayerPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new rtc.plugin.RtcPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin rtc_sdk, rtc.plugin.RtcPlugin", e);
        }
        // After this last block the method returns nothing and rethrows nothing, so a caller
        // cannot learn from it whether any plugin failed; only the log records it.
        try {
            flutterEngine.getPlugins().add(new videocompressor.VideoCompressorPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin im_video_compressor, videocompressor.VideoCompressorPlugin", e);
        }
    }
}
