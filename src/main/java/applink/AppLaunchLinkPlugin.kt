/*
 * Bridges Android view intents to Dart over a method channel, passing on the payload of each
 * supported link as onLinkReceived. Links that arrive before Dart calls start are held in
 * pendingLink. The start call sets dartReady and then sends either that held link or the one in
 * the current activity's launch intent. Later links come through onNewIntent, which is registered
 * while an activity is attached and removed by detach.
 */
package applink

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class AppLaunchLinkPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {
    private var channel: MethodChannel? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var activity: Activity? = null
    /**
     * Holds at most one link; a second link arriving before start replaces the first.
     */
    private var pendingLink: String? = null
    /**
     * Set by start and never cleared in this class, so links go straight to Dart once it is ready.
     */
    private var dartReady = false
    private var notifyOnUnsupported = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        runCatching {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getBoolean("AppLaunchLinkLogEnabled", false) == true
        }.getOrDefault(false)
        channel = MethodChannel(binding.binaryMessenger, "app_launch_link_sdk/method")
            .also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Registering as a new-intent listener lets links delivered to an already running activity
     * reach handleIntent.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() = detach()
    /**
     * A config change detaches and then reattaches, so the listener is registered again on the new
     * binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        binding.addOnNewIntentListener(this)
    }
    override fun onDetachedFromActivity() = detach()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "configureServerDomain" -> {
                call.argument<String>("serverDomain")
                result.success(null)
            }
            "start" -> {
                notifyOnUnsupported = call.argument<Boolean>("notifyOnUnsupported") ?: false
                call.argument<Boolean>("logEnabled")
                dartReady = true
                // Clearing pendingLink before emitting keeps a repeated start from sending the
                // same link twice.
                val pending = pendingLink
                pendingLink = null
                // With nothing held, the launch intent is checked; handleIntent clears its data,
                // so a later start does not deliver it again.
                if (pending != null) emitLink(pending) else handleIntent(activity?.intent)
                result.success(null)
            }
            "requestInstallData" -> {
                // Always replies with an empty install-data map.
                channel?.invokeMethod("onInstallData", emptyMap<String, Any>())
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onNewIntent(intent: Intent): Boolean = handleIntent(intent)

    /**
     * Returns true only when the intent's link was taken, either sent or held, and false when
     * another handler may still use it.
     */
    private fun handleIntent(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_VIEW) return false
        val url = intent.dataString ?: return false
        val extracted = extractPayload(url)
        // An unsupported link is reported, with an empty map, only after start and only when
        // notifyOnUnsupported was requested.
        if (extracted == null) {
            if (dartReady && notifyOnUnsupported) channel?.invokeMethod("onLinkReceived", emptyMap<String, Any>())
            return false
        }
        // Clearing the data stops the same intent from being read again when start checks the
        // activity's intent.
        intent.data = null
        if (!dartReady) {
            // The raw URL is stored; emitLink extracts the payload again when it sends it.
            pendingLink = url
            return true
        }
        emitLink(url)
        return true
    }

    private fun emitLink(link: String) {
        // Falls back to the whole link when no payload can be extracted.
        val bindData = extractPayload(link) ?: link
        channel?.invokeMethod("onLinkReceived", mapOf("channelCode" to "", "bindData" to bindData))
    }

    private fun detach() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
        activity = null
    }
}
