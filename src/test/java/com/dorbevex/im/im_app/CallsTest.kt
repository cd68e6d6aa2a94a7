/*
 * Robolectric tests that drive the rtc_sdk plugin's Pigeon host APIs through MainActivity's
 * Flutter engine, as Dart would, and record what the plugin sends back to Dart. host encodes the
 * arguments with the given codec and returns the decoded reply list. heard installs a Dart-side
 * handler that records every message sent on a channel. present asks for the call screen and
 * starts that activity from the intent MainActivity started. setUp resets the audio route manager,
 * grants the camera permission and lets telecom accept every call. tearDown destroys the started
 * screens, removes every call from CallManager, and destroys MainActivity.
 */
package com.dorbevex.im.im_app

import agora.engine.AgoraController
import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.view.MotionEvent
import android.view.View
import app.audio3.AudioChannelPlugin
import app.audio3.AudioRouteManager
import app.call.ui.SevenFieldRecord
import app.call.ui2.CallManager
import app.call.ui2.CallNotifier
import app.channel2.BandKind
import app.channel2.CallButtonLabels
import app.channel2.CallHostApi
import app.channel2.CameraFacing
import app.channel2.CameraHostApi
import app.channel2.ContactDto
import app.channel2.ContactHostApiSetup
import app.channel2.DeviceHostApi
import app.channel2.GradeKind
import app.channel2.LayoutHostApi
import app.channel2.MessengerChannelApi
import app.channel2.NormalizedRect
import app.channel2.PresentCallScreenRequest
import app.channel2.PresentationHostApi
import app.channel2.ResolvedLayout
import app.channel2.RtcHostApi2
import app.channel2.SlotPlacement
import app.channel2.StatsHostApi
import app.channel2.SystemCallHostApi
import app.channel2.SystemIncomingCall
import app.channel2.ToneKind
import app.contacts.ContactDatabase
import com.example.rtc_sdk.presentation.CallScreenActivity
import com.example.rtc_sdk.telecom.RtcConnectionService
import io.flutter.plugin.common.MessageCodec
import io.agora.rtc2.RtcEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The calls' jobs (rtc_sdk plugin), each through the Pigeon channels of MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Getters, so each use reads the current application and the engine of the current
     * MainActivity.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val dart get() = main.get().flutterEngine!!.dartExecutor
    /**
     * Every started call screen is kept here so tearDown can destroy it.
     */
    private val screens = mutableListOf<ActivityController<CallScreenActivity>>()

    @Before
    fun setUp() {
        // The route manager keeps the first context it was made with; each test starts its own.
        AudioRouteManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Without this mode, the shadowed TelecomManager would not create connections for the
        // calls the tests report or place.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        main = startMainActivity()
    }

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        // The keys are copied first because removeCall changes the map while it is being walked.
        CallManager.callsById.keys.toList().forEach { CallManager.removeCall(it) }
        main.get().finish()
        main.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls host API method [method] of rtc_sdk as Dart does; the decoded reply list. */
    private fun host(method: String, codec: Any?, vararg args: Any?): List<*> {
        // Pigeon codecs are passed around as Any?, so they are cast unchecked to the generic codec
        // type.
        @Suppress("UNCHECKED_CAST") val c = codec as MessageCodec<Any?>
        // No arguments are sent as a null message and anything else as a list. The reply is a
        // list: one element on success, or error details with the code first.
        return DartSide(main.get().flutterEngine!!).pigeon("dev.flutter.pigeon.rtc_sdk.$method", c, if (args.isEmpty()) null else args.toList()) as List<*>
    }

    /** The messages the Java side sends to Flutter API method [method] of rtc_sdk. */
    private fun heard(method: String, codec: Any?): MutableList<List<*>?> {
        @Suppress("UNCHECKED_CAST") val c = codec as MessageCodec<Any?>
        val seen = mutableListOf<List<*>?>()
        // Each message is decoded into the returned list and answered with an empty list, the
        // reply a Flutter API with no result expects.
        dart.setDartHandler("dev.flutter.pigeon.rtc_sdk.$method") { message, reply ->
            seen += c.decodeMessage(message) as List<*>?
            reply.reply(c.encodeMessage(listOf<Any?>()))
        }
        // The list starts empty and fills as the plugin sends; tests read it after idling the
        // looper.
        return seen
    }

    private fun sys(method: String, vararg args: Any?) = host("SystemCallHostApi.$method", SystemCallHostApi.getCodec(), *args)

    /** Presents the call screen from Dart and starts it as the system would. */
    private fun present(callId: String, video: Boolean): CallScreenActivity {
        assertEquals(listOf(null), host("PresentationHostApi.presentCallScreen", PresentationHostApi.getCodec(), PresentCallScreenRequest(callId, video)))
        // setup takes the screen through its full start-up before the test uses it.
        val screen = Robolectric.buildActivity(CallScreenActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        screens += screen
        idle()
        return screen.get()
    }

    private fun tap(button: View) {
        // A down and then an up ten milliseconds later make a tap, so the button's click listener
        // runs; idle then flushes any posted work.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
    }

    private fun layout(callId: String, connected: Boolean, vararg slots: SlotPlacement) = ResolvedLayout(
        callId, null, slots.size.toLong(), null, null, null, null, connected, GradeKind.FULLSCREEN, slots.toList(),
        null, false, false, false, null)

    private fun slot(id: String, tappable: Boolean) = SlotPlacement(
        id, BandKind.PLACEHOLDER, 7L, "u-7", NormalizedRect(0.0, 0.0, 0.5, 0.5), 1L, false, tappable, null, null,
        null, null, null, null, "Calling", null, null, null, null, null, null, null, null)

    @Test
    fun systemCallApiRunsCallsThroughTelecom() {
        // Handlers are installed before any call, so no message sent to Dart is missed.
        val held = heard("SystemCallFlutterApi.onSystemCallHeldChanged", StatsHostApi.codec.value)
        val ended = heard("SystemCallFlutterApi.onSystemCallEnded", StatsHostApi.codec.value)
        assertEquals(listOf(true), sys("isSystemCallSupported"))
        assertEquals(listOf(null), sys("setOnlineInComingCallBySystem", true))
        assertEquals(listOf(null), sys("setIncomingCallTimeoutSeconds", 30L))
        val ringtone = Uri.parse("content://media/external/audio/media/7")
        // The shadowed MediaPlayer can only prepare a source whose media info is registered; here
        // it has a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(3000, 0))
        assertEquals(listOf(null), sys("setIncomingCallRingtone", ringtone.toString()))

        // Reporting an incoming call creates a ringing connection whose tel address comes from the
        // last field, and starts the ringtone and vibration.
        assertEquals(listOf(null), sys("reportIncomingCall", SystemIncomingCall("in-1", "Ada", "u-1", false, "ada")))
        val incoming = CallManager.findCall("in-1")!!
        assertEquals(Connection.STATE_RINGING, incoming.state)
        assertEquals(Uri.fromParts("tel", "ada", null), incoming.address)
        assertTrue(CallNotifier.ringtonePlayer!!.isPlaying)
        assertTrue(shadowOf(CallNotifier.vibrator).isVibrating)

        // Dart is told of each hold change as the call id and the new held flag.
        assertEquals(listOf(null), sys("setSystemCallHeld", "in-1", true))
        assertEquals(Connection.STATE_HOLDING, incoming.state)
        assertEquals(listOf(listOf("in-1", true)), held)
        assertEquals(listOf(null), sys("setSystemCallHeld", "in-1", false))
        assertEquals(Connection.STATE_ACTIVE, incoming.state)
        // A mute is kept in the call's audio state and sends no route event.
        val routes = DartSide(main.get().flutterEngine!!).listen("audio_channel/events")
        idle()
        // Counted after idling, so only events caused by the mute could change the size.
        val routesBefore = routes.size
        assertEquals(listOf(null), sys("setSystemCallMuted", "in-1", true))
        idle()
        assertTrue(incoming.callAudioState.isMuted)
        assertEquals(routesBefore, routes.size)
        assertEquals(listOf(null), sys("endSystemCall", "in-1"))
        // Ending the call disconnects it, drops it from CallManager and releases the ringtone
        // player.
        assertEquals(Connection.STATE_DISCONNECTED, incoming.state)
        assertNull(CallManager.findCall("in-1"))
        assertNull(CallNotifier.ringtonePlayer)
        // Dart ended the call itself, so it is not told of the end.
        assertTrue(ended.isEmpty())

        // An outgoing call stays in the dialing state until Dart reports it connected.
        assertEquals(listOf(null), sys("reportOutgoingCall", "out-1", "u-2", "Bo", false))
        val outgoing = CallManager.findCall("out-1")!!
        assertEquals(Connection.STATE_DIALING, outgoing.state)
        assertEquals(listOf(null), sys("reportCallConnected", "out-1"))
        assertEquals(Connection.STATE_ACTIVE, outgoing.state)

        // The user redials the logged call from the system's call log.
        val account = PhoneAccountHandle(ComponentName(app, RtcConnectionService::class.java), "rtc_sdk_self_managed")
        // Placing a call with the self-managed account stands in for a redial from the call log;
        // the service keeps the tel handle as a pending redial.
        app.getSystemService(TelecomManager::class.java)!!.placeCall(Uri.fromParts("tel", "ada", null),
            Bundle().apply { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account) })
        assertEquals(listOf("ada"), sys("takePendingRedialHandle"))
        // The pending handle is handed out once and then cleared.
        assertEquals(listOf(null), sys("takePendingRedialHandle"))
    }

    @Test
    fun telecomTellsDartOfAnswerHoldEndAndRingTimeout() {
        val answered = heard("SystemCallFlutterApi.onSystemCallAnswered", StatsHostApi.codec.value)
        val held = heard("SystemCallFlutterApi.onSystemCallHeldChanged", StatsHostApi.codec.value)
        val ended = heard("SystemCallFlutterApi.onSystemCallEnded", StatsHostApi.codec.value)
        // A 20-second ring timeout; idleFor advances the looper clock by exactly that much further
        // down.
        sys("setIncomingCallTimeoutSeconds", 20L)
        sys("reportIncomingCall", SystemIncomingCall("in-2", "Ada", null, false, null))
        sys("reportIncomingCall", SystemIncomingCall("in-3", "Bo", null, true, null))
        val call = CallManager.findCall("in-2")!!
        val unanswered = CallManager.findCall("in-3")!!
        assertNotNull(CallNotifier.vibrator)

        // The user answers, holds and hangs up in the system's call UI.
        call.onAnswer()
        // Idling delivers callbacks that the connection posted to the main looper.
        idle()
        assertEquals(listOf(listOf("in-2")), answered)
        assertEquals(Connection.STATE_ACTIVE, call.state)
        // Answering stops the vibration and drops the vibrator.
        assertNull(CallNotifier.vibrator)
        call.onHold()
        idle()
        assertEquals(listOf(listOf("in-2", true)), held)
        call.onDisconnect()
        idle()
        // Unlike endSystemCall from Dart, a hang-up in the system UI is reported to Dart.
        assertEquals(listOf(listOf("in-2")), ended)

        // Advancing the clock fires the ring timeout; in-2 has already ended, so only in-3 is
        // added, with a MISSED cause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(listOf(listOf("in-2"), listOf("in-3")), ended)
        assertEquals(DisconnectCause.MISSED, unanswered.disconnectCause.code)
    }

    @Test
    fun presentationShowsLabelsMicrophonePipAndDismissesTheCallScreen() {
        val contexts = heard("PresentationFlutterApi.onPresentationContextChanged", MessengerChannelApi.codec.value)
        val codec = PresentationHostApi.getCodec()
        val screen = present("call-3", false)
        assertEquals(listOf(true), host("PresentationHostApi.isCallScreenPresentedAndroid", codec))
        // The labels are positional, and the sixth one becomes the end button's text.
        val labels = CallButtonLabels("Flip", "Speaker", "Camera on", "Camera off", "Mute", "End", "Back", "Decline", "Accept", "Close", "Redial")
        host("PresentationHostApi.setCallButtonLabels", codec, labels)
        assertEquals("End", screen.endCallButton!!.labelView.text.toString())
        host("PresentationHostApi.setCallScreenMicrophoneMuted", codec, true)
        assertTrue(screen.muted)
        // After the rename, later calls address the screen by call-3b.
        host("PresentationHostApi.updateCallScreenCallId", codec, "call-3", "call-3b")
        assertEquals("call-3b", screen.mCallId)

        // isPipSupported answers true only once the package manager reports the feature.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(listOf(true), host("PresentationHostApi.isPipSupported", codec))
        host("PresentationHostApi.minimizeCallScreen", codec, "call-3b")
        assertTrue(screen.isInPictureInPictureMode)
        // The controls are hidden and Dart gets the MINIMIZED context only once the mode-change
        // callback runs, so the test calls it directly.
        screen.onPictureInPictureModeChanged(true, Configuration())
        idle()
        assertEquals(View.GONE, screen.primaryControls!!.visibility)
        assertEquals(listOf("call-3b", ToneKind.MINIMIZED), contexts.last())

        host("PresentationHostApi.dismissCallScreen", codec, "call-3b")
        // Dismissing by call id finishes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun callScreenButtonsTellDartAndTheEngine() {
        val events = MessengerChannelApi.codec.value
        val microphone = heard("PresentationFlutterApi.onCallScreenMicrophoneMuted", events)
        val camera = heard("PresentationFlutterApi.onCallScreenCameraMuted", events)
        val hangUp = heard("PresentationFlutterApi.onCallScreenHangUp", events)
        // Initialising the engine sets up the controller that SevenFieldRecord.callEventSender
        // holds, which is read further down.
        assertEquals(listOf(null), host("RtcHostApi.initialize", RtcHostApi2.getCodec(), "agora-app"))
        // Without the camera permission the screen binds no camera (Robolectric has none).
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val screen = present("call-4", false)
        // Applies a connected layout with no slots, so the call buttons are shown without any
        // tiles.
        host("LayoutHostApi.applyLayout", LayoutHostApi.codec.value, layout("call-4", true))
        // The buttons show the bundled icons.
        val icon = (screen.endCallButton!!.iconView.drawable as BitmapDrawable).bitmap
        assertEquals(96, icon.width)

        tap(screen.microphoneButton!!)
        // The first microphone tap mutes, so Dart gets true.
        assertEquals(listOf(listOf(true)), microphone)
        tap(screen.cameraButton!!)
        assertTrue(screen.cameraEnabled)
        tap(screen.cameraButton!!)
        assertFalse(screen.cameraEnabled)
        // The camera messages carry a muted flag, the opposite of cameraEnabled: turning the
        // camera on sends false, and turning it off sends true.
        assertEquals(listOf(listOf(false), listOf(true)), camera)
        // Reads the engine's private field by reflection to confirm the camera-off reached the
        // engine; renaming that field breaks this test.
        val videoMuted = RtcEngine::class.java.getDeclaredField("localVideoMuted").apply { isAccessible = true }
        assertEquals(true, videoMuted.get((SevenFieldRecord.callEventSender as AgoraController).engine))
        tap(screen.endCallButton!!)
        assertEquals(listOf(listOf("call-4")), hangUp)
        // The end button both reports the hang-up with the call id and finishes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun layoutPlacesSlotsSetsTheirTextAndReportsTaps() {
        val taps = heard("LayoutFlutterApi.onSlotTapped", CallHostApi.codec.value)
        val codec = LayoutHostApi.codec.value
        val screen = present("call-5", false)
        host("LayoutHostApi.applyLayout", codec, layout("call-5", false, slot("s-1", tappable = true)))
        // Tiles are kept by slot id, so the slot's id finds its view.
        val tile = screen.callView!!.slotViews["s-1"]!!
        assertEquals("Calling", tile.statusView.text.toString())
        host("LayoutHostApi.updateSlotStatusText", codec, "call-5", "s-1", "Ringing")
        assertEquals("Ringing", tile.statusView.text.toString())
        tile.performClick()
        idle()
        // Only slots marked tappable report clicks, here as the call id and the slot id.
        assertEquals(listOf(listOf("call-5", "s-1")), taps)
        host("LayoutHostApi.clearLayout", codec, "call-5")
        assertTrue(screen.callView!!.slotViews.isEmpty())
    }

    @Test
    fun contactsAreKeptUpdatedAndRemoved() {
        val codec = ContactHostApiSetup.messageCodec.value
        host("ContactHostApi.upsertContact", codec, ContactDto("u-1", "Ada", null))
        // The batch writes u-1 again, and the later display name replaces the first.
        host("ContactHostApi.upsertContacts", codec, listOf(ContactDto("u-2", "Bo", null), ContactDto("u-1", "Ada L", null)))
        val contacts = ContactDatabase.getInstance(app)
        assertEquals("Ada L", contacts.getContact("u-1")!!.mDisplayName)
        host("ContactHostApi.removeContact", codec, "u-2")
        assertNull(contacts.getContact("u-2"))
        // With no arguments, host sends a null message.
        host("ContactHostApi.clearContacts", codec)
        assertNull(contacts.getContact("u-1"))
    }

    @Test
    fun cameraApiFlipsAndStopsTheCallScreenCamera() {
        // Robolectric has no camera to bind, so the preview is not started here.
        val facing = heard("CameraFlutterApi.onCameraFacingChanged", DeviceHostApi.codec.value)
        val codec = CameraHostApi.getCodec()
        val screen = present("call-7", false)
        // A new call screen starts with the front camera.
        assertEquals(listOf(CameraFacing.FRONT), host("CameraHostApi.getFacing", codec))
        host("CameraHostApi.switchCamera", codec)
        assertEquals(listOf(listOf(CameraFacing.BACK)), facing)
        assertEquals(listOf(CameraFacing.BACK), host("CameraHostApi.getFacing", codec))
        // Set by hand because no camera can be bound; stopPreview must switch it off and mark the
        // preview as not ready.
        screen.cameraEnabled = true
        host("CameraHostApi.stopPreview", codec)
        assertFalse(screen.cameraEnabled)
        assertFalse(screen.cameraController!!.previewReady)
    }

    @Test
    fun audioRoutesFollowTheCallAndReachDart() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Gives the audio manager an earpiece and a speaker, the two routes the test switches
        // between.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        val events = DartSide(main.get().flutterEngine!!).listen("audio_channel/events")
        // An error reply's first element is the error code, which is why the next check reads
        // element zero.
        val rtc = RtcHostApi2.getCodec()
        // Outside a call no scene allows a route, and the answer says so.
        assertEquals("unsupportedScene", host("RtcHostApi.setSpeakerOn", rtc, true)[0])

        present("call-9", false)
        // A voice call switches the volume keys to the call stream and reports the earpiece as the
        // first route.
        assertEquals(AudioManager.STREAM_VOICE_CALL, AudioChannelPlugin.volumeStream)
        assertEquals("earpiece", (events.last() as Map<*, *>)["currentRoute"])
        // During a call the same request succeeds, and the route event names the new route, the
        // old one, and the reason for the change.
        assertEquals(listOf(null), host("RtcHostApi.setSpeakerOn", rtc, true))
        val route = events.last() as Map<*, *>
        assertEquals("speaker", route["currentRoute"])
        assertEquals("earpiece", route["previousRoute"])
        assertEquals("routeOverride", route["reason"])

        // The screen is removed from the list so tearDown does not destroy it a second time;
        // destroying the only screen clears the volume stream.
        screens.removeAt(0).pause().stop().destroy()
        assertNull(AudioChannelPlugin.volumeStream)
    }
}
