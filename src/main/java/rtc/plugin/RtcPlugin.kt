/*
 * On engine attach it builds two RTC backends, an AgoraController and an RtcSession, plus the
 * camera, contact, presentation and telecom handlers, and binds each to the binary messenger.
 * CountdownState maps the names "agora" and "uu" to the two backends and starts on "agora". The
 * controller, a WeakEngineProvider and the RtcChannelManager reach each other only through
 * WeakReference fields. Static holders in CallManager, PresentationState and SevenFieldRecord are
 * filled during attach and nulled on detach, and PresentationState.activity follows the activity
 * lifecycle.
 */
package rtc.plugin

import agora.engine.AgoraController
import agora.engine.LiveStreamViewFactory
import agora.engine.RtcChannelManager
import agora.engine.WeakEngineProvider
import anim.keyframe.CountdownState
import app.bridge2.DelegatingAdapter
import app.call.ui.PresentationState
import app.call.ui.SevenFieldRecord
import app.call.ui2.CallManager
import app.call.ui2.TelecomCallManager
import app.channel2.ApiHolder
import app.channel2.CallHostApi
import app.channel2.CameraHostApi
import app.channel2.CameraHostApiRef
import app.channel2.ContactHostApiConstants
import app.channel2.ContactHostApiSetup
import app.channel2.DeviceHostApi
import app.channel2.LayoutHostApi
import app.channel2.LayoutHostApiRef
import app.channel2.LiveStreamHostApiHolder
import app.channel2.LiveStreamHostApiSetup
import app.channel2.MessengerChannelApi
import app.channel2.PresentationApis
import app.channel2.PresentationHostApi
import app.channel2.RtcApiHolder
import app.channel2.RtcApis
import app.channel2.RtcHostApi
import app.channel2.RtcHostApi2
import app.channel2.RtcVendorHostApiHolder
import app.channel2.RtcVendorHostApiSetup
import app.channel2.StatsHostApi
import app.channel2.SystemCallHostApi
import app.media5.CameraMediaManager
import app.rtc5.RtcSession
import callscreen.CallScreenHost
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.lang.ref.WeakReference
import transport.support.ConnectionSupport

/**
 * Flutter plugin that registers the RTC, call, camera, layout, contact and
 * presentation host APIs on the engine's messenger and clears them on detach.
 */
class RtcPlugin : FlutterPlugin, ActivityAware {

    /**
     * Assigned near the end of onAttachedToEngine; setupCallInfrastructure dereferences it with
     * !!, so it must be set before that call.
     */
    var rtcHandler: AgoraController? = null
    /**
     * Kept so onDetachedFromEngine can stop and release the same manager it created.
     */
    var streamHandler: RtcChannelManager? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val binaryMessenger = binding.binaryMessenger

        // 1. Agora RTC engine wrapper
        val rtcHandler = AgoraController(binding.applicationContext, binaryMessenger)
        RtcHostApi2.setUpRtcHostApi(RtcApiHolder.api, binaryMessenger, rtcHandler)

        // The provider wraps the controller and is handed to the stream handler, so it has to
        // exist before the RtcChannelManager is built.
        val callbackProvider = WeakEngineProvider(rtcHandler)

        // 2. Live stream host API and its platform view
        val streamHandler = RtcChannelManager(binaryMessenger, callbackProvider)
        LiveStreamHostApiSetup.setUp(LiveStreamHostApiHolder.api, binaryMessenger, streamHandler)

        // Flutter builds platform views by view type, so Dart code must request this exact string
        // to get a LiveStreamViewFactory view.
        binding.platformViewRegistry.registerViewFactory(
            "rtc_sdk/live_stream_view",
            LiveStreamViewFactory(streamHandler, binaryMessenger),
        )

        // Weak references between the engine wrapper, the provider and the stream handler
        rtcHandler.callbackRef = WeakReference(callbackProvider)
        // Because both links are weak, neither the controller nor the provider keeps the stream
        // handler alive by itself.
        callbackProvider.listener = WeakReference(streamHandler)
        // The local vals shadow these properties, hence the explicit this; this assignment must
        // come before setupCallInfrastructure reads rtcHandler!!.
        this.rtcHandler = rtcHandler
        this.streamHandler = streamHandler

        setupCallInfrastructure(binding)
    }

    private fun setupCallInfrastructure(binding: FlutterPlugin.FlutterPluginBinding) {
        val binaryMessenger = binding.binaryMessenger

        // 3. Second RTC backend
        val callHostApi = RtcSession(binding.applicationContext, binaryMessenger)
        RtcHostApi.setUp(RtcApis.defaultApi, binaryMessenger, callHostApi)

        // 4. Vendor selection between the "agora" and "uu" backends, starting with "agora"
        val vendorHostApi = CountdownState(
            mapOf("agora" to rtcHandler!!, "uu" to callHostApi),
            mapOf("agora" to rtcHandler!!, "uu" to callHostApi),
        )
        // Both maps list the same two backends under the same keys, and the backend is chosen
        // before the object is registered, so Dart cannot reach it unselected.
        vendorHostApi.selectBackend("agora")
        RtcVendorHostApiSetup.setUp(RtcVendorHostApiHolder.instance, binaryMessenger, vendorHostApi)

        // 5. Presentation host API
        PresentationHostApi.setUp(
            PresentationApis.presentationApi,
            binaryMessenger,
            CallScreenHost(binding.applicationContext, false)
        )

        // 6. Camera host API
        val cameraMediaManager = CameraMediaManager()
        CameraHostApi.setUpCameraHostApi(CameraHostApiRef.api, binaryMessenger, cameraMediaManager)

        // 7. Layout host API
        LayoutHostApi.setUpLayoutHostApi(LayoutHostApiRef.api, binaryMessenger, ConnectionSupport())

        // 8. Contact host API
        val contactHostApi = cameraMediaManager.getContactsDatabase(binding.applicationContext)
        // The object returned by getContactsDatabase is exposed through a DelegatingAdapter whose
        // delegate is set before registration.
        val contactDelegatingAdapter = DelegatingAdapter().apply { delegate = contactHostApi }
        ContactHostApiSetup.setUp(ContactHostApiConstants.contactHostApi, binaryMessenger, contactDelegatingAdapter)

        // 9. System call host API
        val systemCallApi = TelecomCallManager(binding.applicationContext)
        SystemCallHostApi.setUp(
            ApiHolder.api,
            binaryMessenger,
            systemCallApi,
        )

        // Each static assigned from here on is reset to null in onDetachedFromEngine.
        CallManager.dartHost = StatsHostApi(binaryMessenger)
        CallManager.appContext = binding.applicationContext
        PresentationState.flutterApi = MessengerChannelApi(binaryMessenger)
        PresentationState.bridgeApi = DeviceHostApi(binaryMessenger)
        PresentationState.callApi = CallHostApi(binaryMessenger)
        // rtcHandler is non-null here because onAttachedToEngine assigned it before calling this
        // method.
        SevenFieldRecord.callEventSender = rtcHandler
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val binaryMessenger = binding.binaryMessenger

        // Clear Host API registrations
        RtcHostApi2.setUpRtcHostApi(RtcApiHolder.api, binaryMessenger, null)
        RtcVendorHostApiSetup.setUp(RtcVendorHostApiHolder.instance, binaryMessenger, null)
        RtcHostApi.setUp(RtcApis.defaultApi, binaryMessenger, null)
        LiveStreamHostApiSetup.setUp(LiveStreamHostApiHolder.api, binaryMessenger, null)
        PresentationHostApi.setUp(PresentationApis.presentationApi, binaryMessenger, null)
        CameraHostApi.setUpCameraHostApi(CameraHostApiRef.api, binaryMessenger, null)
        LayoutHostApi.setUpLayoutHostApi(LayoutHostApiRef.api, binaryMessenger, null)
        ContactHostApiSetup.setUp(ContactHostApiConstants.contactHostApi, binaryMessenger, null)
        SystemCallHostApi.setUp(ApiHolder.api, binaryMessenger, null)

        // Reset global holders
        CallManager.dartHost = null
        // Dropping the application context here keeps CallManager from holding it after detach.
        CallManager.appContext = null

        // Release the stream handler once
        val manager = streamHandler
        // The local copy allows a smart cast on the mutable property, and the released flag makes
        // a repeated detach skip stopChannel and the view clearing.
        if (manager != null && !manager.released) {
            manager.stopChannel()
            manager.remoteViews.clear()
            manager.released = true
        }

        // This runs before the property is nulled; afterwards the safe call would do nothing and
        // the controller would keep its link to the provider.
        rtcHandler?.callbackRef = null
        streamHandler = null
        rtcHandler = null

        PresentationState.flutterApi = null
        PresentationState.bridgeApi = null
        PresentationState.callApi = null
        SevenFieldRecord.callEventSender = null
        // systemCallApi and sharedState are never assigned in this class but are still cleared
        // here.
        PresentationState.systemCallApi = null
        PresentationState.sharedState = null
    }

    // ActivityAware overrides: keep the current activity in the shared presentation state.
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity comes from the binding, so PresentationState sees whichever activity the
        // plugin is attached to.
        PresentationState.activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // During a configuration change the activity stays null until
        // onReattachedToActivityForConfigChanges sets the new one.
        PresentationState.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        PresentationState.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        // After a final detach from the activity, PresentationState.activity stays null until
        // another attach.
        PresentationState.activity = null
    }
}
