/*
 * Follows the Flutter engine and activity lifecycles: engine attach stores the application context
 * and registers the PasskeysApi handlers, engine detach undoes both, and activity attach and
 * detach set and clear the activity.
 */
package passkeyapi

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import passkeys.MultiHolder

/** The passkeys plugin: the host its requests run in, and the PasskeysApi channels on its engine. */
class PasskeysPlugin : FlutterPlugin, ActivityAware, PluginHost {
    private var activity: Activity? = null

    override var appContext: Context? = null

    /**
     * Requests that need an activity fail with IllegalStateException between
     * onDetachedFromActivity and the next attach.
     */
    override fun activityContext(): Activity = activity ?: throw IllegalStateException("No activity attached")

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        PasskeysApi.setUp(binding.binaryMessenger, MultiHolder(this))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Passing null removes every method handler before the context is cleared.
        PasskeysApi.setUp(binding.binaryMessenger, null)
        appContext = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * A configuration change is handled as a detach followed by an attach with the new activity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onDetachedFromActivity() {
        activity = null
    }
}
