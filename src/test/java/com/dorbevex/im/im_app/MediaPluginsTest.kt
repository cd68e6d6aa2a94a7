/*
 * Exercises the media, camera, editor and credential plugins hosted in MainActivity's engine by
 * sending encoded platform messages straight to its DartExecutor. Calls that answer at once go
 * through DartSide; calls answered from worker threads go through await or pigeon, which alternate
 * advancing the paused main looper with short real sleeps until a reply lands or a cap is reached.
 * Calls that wait on another activity go through open, after which the test builds that activity
 * from the started intent, drives it, and feeds its result back with receiveResult. setUp grants
 * CAMERA before the activity starts, and tearDown finishes and destroys it.
 */
package com.dorbevex.im.im_app

import android.Manifest
import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.calretro.editor.PictureEditActivity
import com.example.camera_kit.camera.activities.CameraActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.umiteam.app.R
import font.fallback.AppPrefs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import passkeyapi.PasskeysApi
import passkeyapi.PasskeysCodec
import passkeyapi.RelyingParty
import passkeyapi.UserEntity
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The media and credential plugins' jobs, each called as the Dart side would through MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class MediaPluginsTest {
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var engine: FlutterEngine
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        // Granted before the launch, so the permission is already in place when the plugins first
        // check it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        main = startMainActivity()
        engine = main.get().flutterEngine!!
        dart = DartSide(engine)
    }

    @After
    fun tearDown() {
        main.get().finish()
        main.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The answer of a call that comes later, from a worker thread through the main looper. */
    private fun await(channel: String, method: String, arguments: Any? = null): DartSide.Answer {
        var answer: DartSide.Answer? = null
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
        // A success reply becomes an answer with no error; an error envelope is caught as
        // FlutterException and kept with its code and details.
        engine.dartExecutor.handlePlatformMessage(channel, message) { reply ->
            answer = try {
                DartSide.Answer(StandardMethodCodec.INSTANCE.decodeEnvelope(reply!!), null, true)
            } catch (e: FlutterException) {
                DartSide.Answer(e.details, e.code, true)
            }
        }
        // Up to 500 rounds of 100 ms looper time plus 10 ms of real sleep: the worker needs real
        // time to run, and the looper must run for the posted reply to be delivered.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (answer != null) break
            Thread.sleep(10)
        }
        // Fails naming the channel and method when no reply arrives within the cap.
        return answer ?: error("no answer on $channel for $method")
    }

    private fun image(name: String, draw: (BufferedImage) -> Unit): File {
        // A 240 × 240 RGB picture filled with white; draw then adds black pixels to it.
        val picture = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) picture.setRGB(x, y, 0xFFFFFF)
        draw(picture)
        return File(RuntimeEnvironment.getApplication().cacheDir, name).also { ImageIO.write(picture, "png", it) }
    }

    @Test
    fun qrScannerReadsTheCodeOfAnImageFileAndNothingFromAPlainOne() {
        val qr = image("qr.png") { picture ->
            val matrix = QRCodeWriter().encode("https://example.org/invite/42", BarcodeFormat.QR_CODE, 240, 240)
            // Each set bit of the QR matrix becomes a black pixel, at the same 240 × 240 size as
            // the picture.
            for (x in 0 until 240) for (y in 0 until 240) if (matrix[x, y]) picture.setRGB(x, y, 0)
        }
        // A single black line holds no code; analyzeImage then answers null with no error code.
        val plain = image("plain.png") { picture -> for (x in 40 until 200) picture.setRGB(x, 120, 0) }

        assertEquals("https://example.org/invite/42", await("im_app/qr_scanner/method", "analyzeImage", mapOf("path" to qr.path)).value)
        val none = await("im_app/qr_scanner/method", "analyzeImage", mapOf("path" to plain.path))
        assertNull(none.errorCode)
        assertNull(none.value)
    }

    private fun addBackCamera() {
        // The shadow camera gets only a back-facing lens and nothing else.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    private fun settle() {
        // 50 rounds of 200 ms, ten seconds of looper time with small real sleeps, so camera and
        // editor work on other threads can finish.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(5)
        }
    }

    /** Sends a method call whose answer comes when another activity returns; the answer, "none" until then. */
    private fun open(channel: String, method: String, arguments: Any?): () -> Any? {
        // The sentinel "none" tells a reply not yet come from a reply that decodes to null.
        var answer: Any? = "none"
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
        engine.dartExecutor.handlePlatformMessage(channel, message) { answer = StandardMethodCodec.INSTANCE.decodeEnvelope(it!!) }
        // idle runs the handler so that it starts the other activity; the reply itself waits for
        // that activity's result.
        idle()
        return { answer }
    }

    /** Sends a Pigeon message on [channel] with [codec]; the decoded reply once it comes. */
    private fun pigeon(channel: String, arguments: Any?, codec: MessageCodec<Any?> = StandardMessageCodec()): Any? {
        // Same sentinel; a null reply decodes to null and also ends the wait.
        var answer: Any? = "none"
        engine.dartExecutor.handlePlatformMessage(channel, codec.encodeMessage(arguments)) { answer = codec.decodeMessage(it) }
        // Up to 100 rounds of 100 ms looper time plus 5 ms of real sleep.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (answer != "none") break
            Thread.sleep(5)
        }
        return answer
    }

    @Test
    fun qrScannerStartsAsFarAsTheCameraAllowsStopsAndTogglesTheTorch() {
        addBackCamera()
        // The shadow's camera has no stream configurations, so CameraX cannot use it.
        val started = await("im_app/qr_scanner/method", "start")
        // start fails as CAMERA_ERROR, yet toggleTorch, stop and dispose still answer success.
        assertEquals("CAMERA_ERROR", started.errorCode)
        assertEquals(DartSide.Answer(null, null, true), dart.call("im_app/qr_scanner/method", "toggleTorch"))
        assertEquals(DartSide.Answer(null, null, true), dart.call("im_app/qr_scanner/method", "stop"))
        assertEquals(DartSide.Answer(null, null, true), dart.call("im_app/qr_scanner/method", "dispose"))
    }

    @Test
    fun cameraPageRunsItsButtonsAndItsResultReachesDartAsMediaPath() {
        addBackCamera()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // open starts CameraActivity for a result; the test builds that page itself from the
        // started intent.
        val answer = open("camera_kit", "openCameraPage", mapOf("enablePhoto" to true, "enableRecording" to true))
        val started = shadowOf(main.get()).nextStartedActivityForResult
        val page = Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().get()
        settle()
        // CameraX cannot start on the shadow's camera: the page says so, and neither button captures.
        assertEquals(page.getString(R.string.camera_unavailable), ShadowToast.getTextOfLatestToast())
        // The shutter captures nothing and stays enabled.
        page.shutter.performClick()
        assertTrue(page.shutter.isEnabled)
        // After flashOff is clicked and the page has settled, it reports video mode, and the
        // shutter starts no recording.
        page.flashOff.performClick()
        settle()
        assertTrue(page.isVideoMode())
        page.shutter.performClick()
        assertFalse(page.recordingActive)
        // Still "none": no result has come back to the caller yet.
        assertEquals("none", answer())

        // A saved recording answers the caller with its path.
        val video = File(RuntimeEnvironment.getApplication().cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        // deliverResult finishes the page; its result code and intent are then handed to
        // MainActivity, whose reply is the file's path.
        page.deliverResult(Uri.fromFile(video))
        assertTrue(page.isFinishing)
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        idle()
        assertEquals(video.path, answer())
    }

    @Test
    fun pictureEditorOpensEditsSavesAndAnswersWithTheSavedPath() {
        // The red pixel makes the picture differ from plain white.
        val picture = image("edit.png") { it.setRGB(10, 10, 0xFF0000) }
        // Collects the calls the editor sends to Dart on picture_editor.
        val calls = dart.calls("picture_editor")
        val answer = open("picture_editor", "editImage", mapOf("path" to picture.path, "language" to "en"))
        val started = shadowOf(main.get()).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(PictureEditActivity::class.java, started.intent).setup().get()
        settle()
        // Selects doodle, then drags across the canvas from (20, 20) to (120, 90) in three touch
        // events.
        editor.findViewById<View>(R.id.rb_doodle)!!.performClick()
        val canvas = editor.findViewById<View>(R.id.image_canvas)!!
        val time = SystemClock.uptimeMillis()
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 120f, 90f, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 120f, 90f, 0))
        // Done saves the edit over the same file.
        editor.findViewById<View>(R.id.tv_done)!!.performClick()
        settle()
        // Saved over the image, announced to Dart, then handed back as the editor's result.
        assertEquals(listOf("imageReadyBeforeDismiss"), calls.map { it.method })
        // The announcement carries the saved path, which equals the input path.
        assertEquals(mapOf("path" to picture.path), calls[0].arguments)
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        idle()
        assertEquals(picture.path, answer())
    }

    @Test
    fun passkeysAnswerEachOperation() {
        // args is indexed in the order of PasskeysApi.METHODS; null stands for an operation sent
        // without arguments.
        val rp = RelyingParty("example.org", "Example")
        val user = UserEntity("ada", "Ada", "dXNlcg", null)
        val params = listOf(mapOf("type" to "public-key", "alg" to -7L))
        val args = listOf(
            null,
            listOf("example.org", "Y2hhbGxlbmdl", 60000L, "preferred", null),
            null,
            null,
            listOf("example.org", rp, user, null, params, 60000L, "Y2hhbGxlbmdl", emptyList<Any?>(), null, false),
            listOf("example.org", "Y2hhbGxlbmdl", 60000L, "preferred", emptyList<Any?>(), false, null),
            listOf("example.org", "Y2hhbGxlbmdl", 60000L, "preferred", emptyList<Any?>(), null, false),
            null,
            listOf("example.org", "Y3JlZA"),
            listOf("example.org", "dXNlcg", listOf("Y3JlZA")),
            listOf("example.org", rp, user, null, params, 60000L, "Y2hhbGxlbmdl", emptyList<Any?>(), false),
        )
        // Each operation is sent on its own Pigeon channel using PasskeysCodec.
        val answers = PasskeysApi.METHODS.mapIndexed { op, method ->
            pigeon("dev.flutter.pigeon.passkeys_android.PasskeysApi.$method", args[op], PasskeysCodec)
        }
        // No Play services and no credential provider on this host: the requests fail as Credential
        // Manager and the FIDO2 client report it.
        val codes = answers.map { answer -> (answer as? List<*>)?.takeIf { it.size == 3 }?.get(0) }
        assertEquals(listOf("ApiException", "restore-credential-unsupported", "ClearCredentialProviderConfigurationException",
            null, "android-no-create-option", "android-no-credential", "android-no-credential", null, "NoProviderError", "NoProviderError", "CreateCredentialProviderConfigurationException"), codes)
        // Operations 3 and 7 succeed, answering [true] and [null].
        assertEquals(listOf(true), answers[3])
        assertEquals(listOf(null), answers[7])
    }

    @Test
    fun otherPluginsAnswerEachChannelThroughTheirHandlers() {
        // Three Pigeon APIs with their method names; every method gets the same four-element
        // argument list.
        val channels = listOf(
            "google_sign_in_android.GoogleSignInApi" to listOf("getGoogleServicesJsonServerClientId", "getCredential", "clearCredentialState", "clearAuthorizationToken", "authorize", "revokeAccess"),
            "image_picker_android.ImagePickerApi" to listOf("pickImages", "pickVideos", "pickMedia", "retrieveLostResults"),
            "url_launcher_android.UrlLauncherApi" to listOf("canLaunchUrl", "launchUrl", "openUrlInApp", "supportsCustomTabs", "closeWebView"),
        )
        val answers = channels.flatMap { (api, methods) ->
            methods.map { method -> pigeon("dev.flutter.pigeon.$api.$method", listOf("https://example.org", null, null, null)) }
        }
        // An error reply is reduced to its code, and any other reply is kept whole.
        val codes = answers.map { answer -> (answer as List<*>).takeIf { it.size == 3 }?.get(0) ?: answer }
        val failed = "UnsupportedOperationException"
        // Traced in order: six sign-in answers, four picker answers, then five URL launcher
        // answers, of which only launchUrl and supportsCustomTabs give true.
        assertEquals(listOf(listOf(null), failed, listOf(null), listOf(null), failed, listOf(null),
            failed, failed, failed, listOf(null),
            listOf(false), listOf(true), listOf(true), listOf(false), listOf(null)), codes)
        // launchUrl started an activity on the given URI.
        assertEquals(Uri.parse("https://example.org"), shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data)

        // Shared preferences write the file the app's own code reads.
        val prefs = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi"
        // Each setter answers [true].
        assertEquals(listOf(true), pigeon("$prefs.setString", listOf("flutter.name", "Ada")))
        assertEquals(listOf(true), pigeon("$prefs.setInt", listOf("flutter.count", 3L)))
        assertEquals(listOf(true), pigeon("$prefs.setDouble", listOf("flutter.fontScale", 1.25)))
        assertEquals(listOf(true), pigeon("$prefs.setDeprecatedStringList", listOf("flutter.tags", listOf("a"))))
        // Each value comes back in the type it was set with.
        val kept = mapOf("flutter.count" to 3L, "flutter.fontScale" to 1.25, "flutter.tags" to listOf("a"))
        // getAll with the prefix flutter. and no allow list returns all four keys, each in the
        // type it was set with.
        assertEquals(listOf(kept + ("flutter.name" to "Ada")), pigeon("$prefs.getAll", listOf("flutter.", null)))
        // flutterSharedPrefs is the handle the app's code reads, and the string set through Pigeon
        // is visible there.
        assertEquals("Ada", AppPrefs.flutterSharedPrefs!!.getString("flutter.name", null))
        // clear with an allow list of flutter.name removes only that key, leaving kept.
        assertEquals(listOf(true), pigeon("$prefs.clear", listOf("flutter.", listOf("flutter.name"))))
        assertEquals(listOf(kept), pigeon("$prefs.getAll", listOf("flutter.", null)))

        // A created player answers on its own channels.
        val video = "dev.flutter.pigeon.video_player_android"
        // createForTextureView answers [id]; that player's channels are the instance API names
        // suffixed with the id.
        val id = (pigeon("$video.AndroidVideoPlayerApi.createForTextureView", listOf(null)) as List<*>)[0]
        // Seeking to 1500 ms makes getCurrentPosition answer 1500.
        assertEquals(listOf(null), pigeon("$video.VideoPlayerInstanceApi.seekTo.$id", listOf(1500L)))
        assertEquals(listOf(1500L), pigeon("$video.VideoPlayerInstanceApi.getCurrentPosition.$id", null))
        // The asset lookup key is flutter_assets/packages/ plus the package and the asset name.
        assertEquals(listOf("flutter_assets/packages/pkg/a.mp4"), pigeon("$video.AndroidVideoPlayerApi.getLookupKeyForAsset", listOf("a.mp4", "pkg")))
        assertEquals(listOf(null), pigeon("$video.AndroidVideoPlayerApi.dispose", listOf(id)))
        // After dispose, play on the player's channel returns a reply that decodes to null.
        assertNull(pigeon("$video.VideoPlayerInstanceApi.play.$id", null))
    }
}
