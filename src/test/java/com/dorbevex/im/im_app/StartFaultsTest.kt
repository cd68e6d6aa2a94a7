/*
 * Starts MainActivity under Robolectric and plays the Dart side of its channels through a DartSide
 * wrapper. Launch intents reach Dart through replay calls, and pushes enter through the FCM
 * service. ProcessLifecycleOwner is moved by hand to decide whether the app counts as open. Tests
 * that need a different launch intent call launch, which tears down the setUp activity first so
 * that only one MainActivity is live. Worker-thread answers are awaited by idling the main looper
 * in short sleeps until a condition holds.
 */
package com.dorbevex.im.im_app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.SoundPool
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.dorbevex.im.im_app.push.PushHandler
import com.dorbevex.im.im_app.push.PushSource
import com.dorbevex.im.im_app.push.call.CallPushStore
import com.dorbevex.im.im_app.push.call.NotificationCallService
import com.dorbevex.im.im_app.push.fcm.AppFirebaseMessagingService
import com.dorbevex.im.im_app.push.storage.PushKeys
import com.dorbevex.im.im_app.push.storage.SharedPushStore
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Jobs of the start, each from MainActivity's engine (or the FCM service for pushes). */
@RunWith(RobolectricTestRunner::class)
class StartFaultsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Rebuilt on every launch so it always wraps the engine of the current activity.
     */
    private lateinit var dart: DartSide

    @Before
    fun setUp() = launch(null)

    @After
    fun tearDown() {
        // Skips an activity that is already destroyed, so the controller is never driven through
        // destroy twice.
        if (!activity.isDestroyed) {
            activity.finish()
            controller.pause().stop().destroy()
        }
    }

    private fun launch(intent: Intent?) {
        // On the call from setUp the controller is not yet initialised; on later calls the
        // previous activity is torn down before the replacement starts.
        if (::controller.isInitialized) tearDown()
        controller = startMainActivity(intent)
        activity = controller.get()
        dart = DartSide(activity.flutterEngine!!)
    }

    /**
     * With a null data string no Uri is set; the class is set explicitly so the intent always
     * targets MainActivity.
     */
    private fun intent(action: String?, data: String? = null): Intent =
        Intent(action, data?.let(Uri::parse)).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    /**
     * Advances the main looper's clock by ms and runs what becomes due; idleFor(0) runs only tasks
     * already due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [done] holds, for work that finishes on another thread first. */
    private fun idleUntil(done: () -> Boolean) {
        // Unlike later's caller, this loop does not fail on timeout: after 5 s it returns, and the
        // caller's assertions report the failure.
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The service is created fresh for each push and receives a data-only message.
     */
    private fun push(data: Map<String, String>) =
        Robolectric.setupService(AppFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())

    @Test
    fun replayedShareReachesDartAsOnShare() {
        launch(intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello there"))
        // The recorder is taken before replayPending is sent, and the loop below waits for it to
        // fill.
        val seen = dart.calls("app/share.inbound")
        dart.call("app/share.inbound", "replayPending")
        idleUntil { seen.isNotEmpty() }
        assertEquals("onShare", seen.single().method)
        assertTrue(seen.single().arguments as String, (seen.single().arguments as String).contains("hello there"))
    }

    @Test
    fun replayedCustomSchemeLinkReachesDartAsOnDeepLink() {
        val link = intent(Intent.ACTION_VIEW, "umitalk://chat/42?from=qr").addCategory(Intent.CATEGORY_BROWSABLE)
        // The component is cleared so the manifest's filters alone decide; exactly one handler,
        // MainActivity, must match.
        val handlers = activity.packageManager.queryIntentActivities(Intent(link).setComponent(null), 0)
        assertEquals(MainActivity::class.java.name, handlers.single().activityInfo.name)
        launch(link)
        val seen = dart.calls("app/share.deeplink")
        // The replay request goes out on the inbound channel, but the deep link is expected on the
        // deeplink channel.
        dart.call("app/share.inbound", "replayPending")
        idleUntil { seen.isNotEmpty() }
        assertEquals("onDeepLink", seen.single().method)
        val payload = JSONObject(seen.single().arguments as String)
        assertEquals("umitalk://chat/42?from=qr", payload.getString("url"))
        assertEquals("custom_scheme", payload.getString("source"))
        assertEquals("qr", payload.getJSONObject("parameters").getString("from"))
    }

    @Test
    fun coldStartCallNotificationTapReachesDartOnceAsOnNotificationTap() {
        launch(intent(null).putExtra("title", "Ann").putExtra("rtc_channel_id", "c-1"))
        val seen = dart.calls("notification_sdk")
        dart.call("notification_sdk", "flushTasks")
        // The second flush checks that the tap is not sent again; single() below fails if both
        // flushes delivered it.
        dart.call("notification_sdk", "flushTasks")
        // Each flush also sends a cached push token, as onNotificationAction.
        val taps = seen.filter { it.method == "onNotificationTap" }
        val tap = taps.single().arguments as Map<*, *>
        assertEquals("Ann", tap["title"])
        assertEquals("c-1", (tap["payload"] as Map<*, *>)["rtc_channel_id"])
    }

    @Test
    fun sharedStorageStoresAListAsJsonText() {
        // The write answers with the same JSON text that the read returns, with the space inside
        // "b c" kept.
        assertEquals("[\"a\",\"b c\"]", dart.call("app/shared_storage", "write", mapOf("key" to "tags", "value" to listOf("a", "b c"))).value)
        assertEquals("[\"a\",\"b c\"]", dart.call("app/shared_storage", "read", mapOf("key" to "tags")).value)
    }

    @Test
    fun cameraKitDismissPageAnswers() {
        assertEquals(DartSide.Answer(null, null, true), dart.call("camera_kit", "dismissPage"))
    }

    @Test
    fun videoEditorThumbnailIsAJpegOfThumbnailQualityAtToleranceZero() {
        val path = File(activity.cacheDir, "clip.mp4").apply { writeText("x") }.path
        // The file only has to exist; the shadow answers metadata by path, and 5000 ms comes back
        // as a duration of 5.0 seconds.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        val frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
        // The frame is registered at 1,000,000 microseconds and 32x24, matching time 1.0 and the
        // requested size below.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), 1_000_000L, 32, 24, frame)
        assertEquals(5.0, (later("app/video_editor", "initAsset", mapOf("path" to path)) as Map<*, *>)["duration"])
        val args = mapOf("time" to 1.0, "width" to 32, "height" to 24, "toleranceMs" to 0)
        val jpeg = later("app/video_editor", "generateThumbnailBytes", args) as ByteArray
        // The first quantisation value of the JPEG's first table: 255 at quality 0, single digits at 85.
        val dqt = (0 until jpeg.size - 1).first { jpeg[it] == 0xFF.toByte() && jpeg[it + 1] == 0xDB.toByte() }
        assertTrue((jpeg[dqt + 5].toInt() and 0xFF) < 20)
    }

    @Test
    fun callSoundQueuesEveryNamedTone() {
        for (tone in listOf("ringback", "hangup", "busy")) {
            // The tone name is the assertion message, so a failure shows which tone did not answer
            // 0.
            assertEquals(tone, 0, dart.call("app/call_sound", "play", mapOf("tone" to tone)).value)
        }
    }

    /**
     * Android's process start runs androidx.startup's ProcessLifecycleInitializer (a library manifest's
     * provider), and Robolectric creates providers only when queried, so this test moves
     * ProcessLifecycleOwner's lifecycle itself, as the process's first activity start and its stop do.
     */
    @Test
    fun pushIsDroppedWhileTheAppIsOpenAndDeliveredOnceItIsNot() {
        idleFor(0)
        // Reads and discards anything stored by earlier work, so the later null can only reflect
        // this test's first push.
        CallPushStore.consume()
        val seen = dart.calls("app/call_push")
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val call = mapOf("notification_type" to "5", "rtc_channel_id" to "c-9", "sender_name" to "Bo")
        // ON_START makes the process count as in the foreground, so this push is expected to be
        // dropped.
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        push(call)
        idleFor(0)
        assertEquals(null, CallPushStore.consume())
        // After ON_STOP the same push is delivered, and seen must hold exactly one incoming-call
        // method for both pushes together.
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        push(call)
        idleFor(0)
        assertEquals(listOf("onIncomingCallFromPush"), seen.map { it.method })
    }

    /** Message pushes with no delete id go under their chat's id, so two chats keep two notifications. */
    @Test
    fun messagePushesOfTwoChatsKeepTwoNotifications() {
        // The push path keeps the application of the process's first start, which Robolectric's
        // later tests replace, so the test reads and writes through that one.
        val app = PushHandler::class.java.getDeclaredField("appContext").apply { isAccessible = true }.get(PushHandler) as Application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val secret = "0123456789abcdef"
        // commit() writes synchronously, so the secret is in place before the service handles the
        // first push.
        app.getSharedPreferences("app_shared", Context.MODE_PRIVATE).edit().putString(PushKeys.AES_SECRET, secret).commit()
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Starting and then stopping leaves the process in the background, where message pushes
        // are shown as notifications.
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        for (chat in listOf("7", "8")) {
            // "7".toByte() parses the string as a number, giving each chat a different 12-byte IV
            // filled with its own id.
            val iv = ByteArray(12) { chat.toByte() }
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret.toByteArray(), "AES"), GCMParameterSpec(128, iv))
            val message = JSONObject().put("title", "Ann").put("body", "hi").put("chat_id", chat).toString()
            // The push carries the IV followed by the ciphertext with its 128-bit GCM tag,
            // Base64-encoded as one field.
            push(mapOf("cipher_data" to Base64.getEncoder().encodeToString(iv + cipher.doFinal(message.toByteArray()))))
        }
        idleFor(0)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
        // The notification ids equal the chat ids 7 and 8, which shows that each chat keeps its
        // own notification.
        assertEquals(listOf(7, 8), shown.map { it.id }.sorted())
    }

    @Test
    fun notificationLanguageIsTheOneThePushPathReads() {
        dart.call("notification_sdk", "setLanguage", mapOf("languageCode" to "ja"))
        // The language set through the channel must be the one the push path's store returns.
        assertEquals("ja", SharedPushStore.currentLanguage())
    }

    @Test
    fun newPushTokenReachesDartAsANotificationAction() {
        val seen = dart.calls("notification_sdk")
        // A fresh token has to produce exactly one call, carrying FCM's backend code and the
        // token.
        Robolectric.setupService(AppFirebaseMessagingService::class.java).onNewToken("token-1")
        idleFor(0)
        assertEquals("onNotificationAction", seen.single().method)
        assertEquals(mapOf("actionType" to PushSource.FCM.backendCode, "notificationToken" to "token-1"), seen.single().arguments)
    }

    /** The ring of an incoming call puts the speaker on while it plays; its stop gives the route back. */
    @Test
    fun ringingUsesTheSpeakerUntilTheCallServiceStops() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val service = Robolectric.buildService(NotificationCallService::class.java,
            Intent().setAction("start").putExtra("rtc_channel_id", "c-2")).create().startCommand(0, 1)
        // The test calls the load callback itself with sample 1 and status 0, which starts the
        // ring.
        NotificationCallService.onRingSoundLoaded(service.get(), SoundPool.Builder().build(), 1, 0)
        assertTrue(audio.isSpeakerphoneOn)
        // The stop intent arrives as start id 2 and must hand the audio route back.
        service.withIntent(Intent().setAction("stop")).startCommand(0, 2)
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    fun monotonicClockWithoutABootCountGivesOneIdPerProcess() {
        val first = (dart.call("app/monotonic_clock", "read").value as Map<*, *>)["bootToken"] as String
        // A relaunch keeps the process, so the token read after it must equal the first one.
        launch(null)
        assertTrue(first.isNotEmpty())
        assertEquals(first, (dart.call("app/monotonic_clock", "read").value as Map<*, *>)["bootToken"])
    }

    /** Calls [method] and idles until its answer, which comes from a worker thread; the decoded value. */
    private fun later(channel: String, method: String, arguments: Any?): Any? {
        var reply: ByteBuffer? = null
        var replied = false
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
        activity.flutterEngine!!.dartExecutor.handlePlatformMessage(channel, message) { replied = true; reply = it }
        // There is no timeout check here; if no reply arrives within idleUntil's 5 s, checkNotNull
        // fails.
        idleUntil { replied }
        // A null reply buffer also fails checkNotNull, and an error envelope throws
        // FlutterException from decodeEnvelope.
        return StandardMethodCodec.INSTANCE.decodeEnvelope(checkNotNull(reply))
    }
}
