// Stand-in for url_launcher_android's UrlLauncherPlugin (io.flutter.plugins.urllauncher), a Flutter
// plugin that no registry serves: it sets up UrlLauncherApi with a plain implementation that opens
// a URL with the activity that views it.
package io.flutter.plugins.urllauncher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin

class UrlLauncherPlugin : FlutterPlugin, UrlLauncherApi {
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        UrlLauncherApi.setUp(binding.binaryMessenger, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        UrlLauncherApi.setUp(binding.binaryMessenger, null)
    }

    /** canLaunchUrl: an activity views the URL; launchUrl and openUrlInApp: it was started; no custom tabs. */
    override fun call(method: String, args: List<Any?>): Any? {
        val view = if (args.isEmpty()) null else Intent(Intent.ACTION_VIEW, Uri.parse(args[0] as String))
        return when (method) {
            "canLaunchUrl" -> UrlLauncher.a(context, view!!) != null
            "launchUrl", "openUrlInApp" -> try {
                context.startActivity(view!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
            "supportsCustomTabs" -> false
            else -> null
        }
    }
}
