/*
 * Robolectric tests that start each activity from the intent the program's own code builds. These
 * come through MainActivity's Flutter channels, through the telecom service's full-screen
 * notification, or, for the editor, from an intent built here. setUp grants the camera permission
 * and starts MainActivity, and tearDown finishes and destroys it. start checks the intent's target
 * class, runs the activity through its full start-up, and requires that it is not finishing and
 * has set content. One test only sends keys to MainActivity and passes if none of them throws.
 */
package com.dorbevex.im.im_app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.telecom.ConnectionRequest
import android.telecom.TelecomManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import app.audio3.AudioChannelPlugin
import app.call.ui.PresentationState
import app.call.ui2.CallManager
import app.channel2.PresentCallScreenRequest
import app.channel2.PresentationHostApi
import com.calretro.editor.PictureEditActivity
import com.calretro.editor.ui.PictureEditView
import com.example.camera_kit.camera.activities.CameraActivity
import com.example.rtc_sdk.presentation.CallScreenActivity
import com.example.rtc_sdk.telecom.IncomingCallActivity
import com.example.rtc_sdk.telecom.RtcConnectionService
import com.umiteam.app.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The activities the program starts, each from the intent its caller builds, and keys MainActivity leaves alone. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesStartTest {
    /**
     * Created fresh in setUp for each test, and destroyed in tearDown.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Granted before MainActivity starts, so anything that checks the camera permission during
        // start-up sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        main = startMainActivity()
    }

    @After
    fun tearDown() {
        // finish is called before the lifecycle is run down, so the activity ends in the finishing
        // state.
        main.get().finish()
        main.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts [intent]'s activity as the system would and checks that it shows its views. */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        // Fails early if the caller's intent targets another class, instead of building the wrong
        // activity.
        assertEquals(type.name, intent.component?.className)
        // setup takes the activity through create, start and resume and makes it visible.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        assertFalse(activity.isFinishing)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // An empty content frame would mean the activity never set its views.
        assertTrue(content.childCount > 0)
        return activity
    }

    @Test
    fun keysMainActivityDoesNotHandleGoToTheDefaultHandling() {
        val activity = main.get()
        // With no volume stream set, and then with STREAM_MUSIC, the keys go to the default
        // handling; there is no assertion, so only an exception fails the test.
        AudioChannelPlugin.volumeStream = null
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        AudioChannelPlugin.volumeStream = android.media.AudioManager.STREAM_MUSIC
        try {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        } finally {
            // Resets the static stream even on failure, so later tests start without one.
            AudioChannelPlugin.volumeStream = null
        }
    }

    @Test
    fun presentCallScreenStartsTheCallScreen() {
        val codec = PresentationHostApi.getCodec()
        // Pigeon sends its arguments as a list, here one request for call-1 without video.
        val message = codec.encodeMessage(listOf(PresentCallScreenRequest("call-1", false)))
        var reply: Any? = null
        main.get().flutterEngine!!.dartExecutor.handlePlatformMessage(
            "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.presentCallScreen", message) { reply = codec.decodeMessage(it) }
        idle()
        // A single null is Pigeon's success reply for a method that returns nothing.
        assertEquals(listOf(null), reply)
        // Takes the intent that MainActivity started in reply to the channel message.
        val screen = start(CallScreenActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        assertEquals("call-1", screen.mCallId)
        assertSame(screen, PresentationState.callScreen)
        assertNotNull(screen.cameraController)
    }

    @Test
    fun anIncomingTelecomCallOpensTheIncomingCallScreen() {
        val service = Robolectric.buildService(RtcConnectionService::class.java).create().get()
        val extras = Bundle().apply {
            putString("rtc_sdk.callId", "call-2")
            putString("rtc_sdk.callerName", "Ada")
        }
        // The call extras are nested under EXTRA_INCOMING_CALL_EXTRAS, where the service looks for
        // the call id.
        val request = ConnectionRequest(null, null, Bundle().apply { putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras) })
        service.onCreateIncomingConnection(null, request)
        try {
            val notification = shadowOf(service).lastForegroundNotification
            // The activity starts from the intent held by the notification's full-screen
            // PendingIntent, as the system would launch it.
            val screen = start(IncomingCallActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent)
            assertEquals("call-2", screen.callId)
            assertSame(screen, CallManager.activeActivity)
        } finally {
            // CallManager keeps calls statically, so the call is removed even if an assertion
            // fails.
            CallManager.removeCall("call-2")
        }
    }

    @Test
    fun openCameraPageStartsTheCameraPage() {
        // Camera pages are opened through a plain method channel named camera_kit, using the
        // standard codec.
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall("openCameraPage", mapOf("enablePhoto" to true)))
        main.get().flutterEngine!!.dartExecutor.handlePlatformMessage("camera_kit", message) { }
        idle()
        // The page is started for a result, so it appears among the started-for-result intents
        // rather than the plain ones.
        val started = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(123, started.requestCode)
        val page = start(CameraActivity::class.java, started.intent)
        assertEquals(View.VISIBLE, page.previewView.visibility)
        assertNotNull(page.cameraController)
    }

    @Test
    fun thePictureEditorShowsItsLayout() {
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "picture.png")
        // Writes a small real PNG to the cache so the editor has a file to open at the path passed
        // as image_uri.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, image.outputStream())
        val intent = Intent(main.get(), PictureEditActivity::class.java)
            .putExtra("image_uri", image.path)
            .putExtra("edit_language", "en")
        val editor = start(PictureEditActivity::class.java, intent)
        // The canvas must be the custom edit view, not only any view with that id.
        assertTrue(editor.findViewById<View>(R.id.image_canvas) is PictureEditView)
    }
}
