/*
 * Drives MainActivity's platform channels end to end under Robolectric. Each test starts the
 * activity through startMainActivity, takes its FlutterEngine, and plays the Dart side in one of
 * two ways: synchronously through DartSide, or through Later, which feeds an encoded method call
 * to the engine's DartExecutor and records a reply that may come afterwards. The main looper is
 * paused and advanced only by hand, so delayed posts such as the shortcut hand-over run only when
 * a test moves the clock with idleFor. launch closes any running activity before starting the next
 * one, and tearDown closes the last, so each test works against one live engine with its channels
 * bound.
 */
package com.dorbevex.im.im_app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import app.audio3.AudioChannelPlugin
import app.media3.Localizer
import app.media3.PluginDispatcher
import app.media3.ScreenCaptureListener
import app.media3.SoundPlayerState
import app.media3.SoundPlayers
import com.dorbevex.im.im_app.push.NotificationChannelRegistry
import com.dorbevex.im.im_app.push.call.CallPushStore
import com.dorbevex.im.im_app.push.call.PendingCall
import com.umiteam.app.R
import dispatch.DispatcherHolder
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/** Each job of MainActivity's channels, called from the Dart side of the activity's own engine. */
@RunWith(RobolectricTestRunner::class)
class MainActivityChannelsTest {
    /**
     * Replaced by each launch; close tears its activity down through pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var engine: FlutterEngine
    /**
     * Rebuilt on every launch, so that channel calls go to the engine of the activity that was
     * just started.
     */
    private lateinit var dart: DartSide

    /**
     * Every test begins with a launch that has no intent; tests that need a share, view or
     * shortcut intent call launch again.
     */
    @Before
    fun setUp() = launch(null)

    @After
    fun tearDown() = close()

    /** Starts MainActivity (closing the current one first) and plays the Dart side of its engine. */
    private fun launch(intent: Intent?) {
        // controller is lateinit, so the first launch from setUp has nothing to close; later
        // launches close the previous activity first, leaving only one activity and engine live.
        if (::controller.isInitialized) close()
        controller = startMainActivity(intent)
        activity = controller.get()
        // The !! fails the test at once if the activity has no engine attached after setup.
        engine = activity.flutterEngine!!
        dart = DartSide(engine)
    }

    private fun close() {
        // Guards against a second teardown when a test has already closed the activity before
        // tearDown runs.
        if (activity.isDestroyed) return
        activity.finish()
        controller.pause().stop().destroy()
    }

    /**
     * Builds an explicit intent aimed at MainActivity; data is parsed into a Uri only when it is
     * given, so the send and shortcut intents carry none.
     */
    private fun intent(action: String, data: String? = null): Intent =
        Intent(action, data?.let(Uri::parse)).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    /**
     * Runs only the tasks already due on the paused main looper; the clock does not move, so
     * delayed posts stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advances the looper clock by ms and runs every task that comes due, which is how the one-
     * and two-second shortcut delays are crossed.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A call whose answer may come later (after an activity result, a sound load ...). */
    private inner class Later(channel: String, method: String, arguments: Any? = null) {
        // Set by the reply callback; it stays false while the plugin holds the result, for example
        // until an activity result or a sound load arrives.
        var replied = false
        private var reply: ByteBuffer? = null
        init {
            // Encodes the call with the standard method codec, the same encoding the Dart
            // MethodChannel uses.
            val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
            // Dispatches to the handler bound under channel; the callback runs whenever the plugin
            // replies, either now or after later looper work.
            engine.dartExecutor.handlePlatformMessage(channel, message) { replied = true; reply = it }
        }
        // checkNotNull fails if value is read before any reply has come; decodeEnvelope throws
        // FlutterException for an error envelope instead of returning it.
        val value: Any? get() = StandardMethodCodec.INSTANCE.decodeEnvelope(checkNotNull(reply))
    }

    // ---- start, bootstrap, clean-up, intents, keys ----

    @Test
    fun coldStartSplashHandsOverToMainActivity() {
        // setup runs the splash through create, start, resume and visible.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Fires the decor view's on-draw listeners as a first frame would, and idle runs whatever
        // they posted; the test then checks that MainActivity was started and that the splash is
        // finishing.
        splash.window.decorView.viewTreeObserver.dispatchOnDraw()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun bootstrapInstallsDispatcherAndNotificationChannels() {
        // The cast fails the test if the holder carries a dispatcher of any other class.
        assertEquals(3, (DispatcherHolder.dispatcher as PluginDispatcher).kind)
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        val push = manager.getNotificationChannel(NotificationChannelRegistry.PUSH_NOTIFICATION_DEFAULT)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, push.importance)
        // The default push channel plays msg_coming through an android.resource URI built from the
        // package name and the resource id.
        assertEquals("android.resource://${activity.packageName}/${R.raw.msg_coming}", push.sound.toString())
        // The silent channel is created with no sound at all, not with a default one.
        assertNull(manager.getNotificationChannel(NotificationChannelRegistry.PUSH_NOTIFICATION_SILENT).sound)
        assertEquals(NotificationManager.IMPORTANCE_MAX, manager.getNotificationChannel(NotificationChannelRegistry.PHONECALL_CHANNEL).importance)
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel(NotificationChannelRegistry.BADGE_REFRESH).importance)
    }

    /** MainActivity's class comment: every channel bound in configure is detached by name in clean-up. */
    @Test
    fun finishingTheActivityLeavesNoneOfItsChannelsBound() {
        // Reads DartExecutor's private javaHandlers map by reflection to see which channel names
        // currently have handlers.
        val field = DartExecutor::class.java.getDeclaredField("javaHandlers").apply { isAccessible = true }
        // Filtering by CHANNELS ignores handlers that other plugins bind on the same engine.
        fun bound() = (field.get(engine.dartExecutor) as Map<*, *>).keys.filter { it in CHANNELS }
        // The count must equal the list's size, so any listed channel that is missing after setup
        // fails here.
        assertEquals(CHANNELS.size, bound().size)
        close()
        // After close none may remain; tearDown then returns early because the activity is already
        // destroyed.
        assertEquals(emptyList<Any?>(), bound())
    }

    @Test
    fun shareIntentIsKeptAndHiddenFromFlutter() {
        // On a share launch, MainActivity keeps the original intent in savedIntent and swaps its
        // own action for ACTION_MAIN while the extras stay, so Flutter never sees a share action.
        launch(intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
        assertEquals(Intent.ACTION_SEND, activity.savedIntent?.action)
        assertEquals("hi", activity.savedIntent?.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.ACTION_MAIN, activity.intent.action)
        assertEquals("hi", activity.intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun viewIntentsAreKeptOnlyWhenTheyAreAppLinks() {
        // Built from the app's own scheme resource, so the link matches whatever that scheme is.
        val appLink = "${activity.getString(R.string.app_link_scheme)}://chat/42"
        launch(intent(Intent.ACTION_VIEW, appLink))
        // An app link stays as the activity's intent and nothing is saved.
        assertNull(activity.savedIntent)
        assertEquals(Intent.ACTION_VIEW, activity.intent.action)
        assertEquals(appLink, activity.intent.dataString)
        // A web link that is not an app link goes the other way: it is moved into savedIntent, and
        // the activity's intent is reset to ACTION_MAIN with no data.
        launch(intent(Intent.ACTION_VIEW, "https://example.org/chat/42"))
        assertEquals("https://example.org/chat/42", activity.savedIntent?.dataString)
        assertEquals(Intent.ACTION_MAIN, activity.intent.action)
        assertNull(activity.intent.data)
    }

    @Test
    fun launcherShortcutOnNewIntentReachesDartAfterOneSecond() {
        // Collects the calls the activity sends to Dart on im/shortcut.
        val seen = dart.calls("im/shortcut")
        // newIntent delivers the shortcut extra to the already running activity.
        controller.newIntent(intent(Intent.ACTION_VIEW).putExtra("shortcut", """{"appId":"a1"}"""))
        // At 999 ms nothing has been sent; one more millisecond reaches the 1000 ms post, and the
        // JSON string arrives unchanged as the onCommand argument.
        idleFor(999)
        assertTrue(seen.isEmpty())
        idleFor(1)
        assertEquals(listOf("onCommand" to """{"appId":"a1"}"""), seen.map { it.method to it.arguments })
    }

    @Test
    fun launcherShortcutColdStartReachesDartAfterTwoSeconds() {
        // On a cold start the extra, here a plain string, is handed over after 2000 ms instead of
        // 1000.
        launch(intent(Intent.ACTION_VIEW).putExtra("shortcut", "open:chat"))
        val seen = dart.calls("im/shortcut")
        // Crossing 2000 ms delivers the command; this test does not check that nothing arrives
        // earlier.
        idleFor(2000)
        assertEquals(listOf("onCommand" to "open:chat"), seen.map { it.method to it.arguments })
    }

    @Test
    fun volumeKeysAdjustTheChosenStream() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        // Volume starts at 3 on STREAM_MUSIC, so a single step up must give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // volumeStream is process-wide, so the finally block sets it back to null and other tests
        // do not inherit STREAM_MUSIC.
        AudioChannelPlugin.volumeStream = AudioManager.STREAM_MUSIC
        try {
            // Both the down and the up event are consumed (true), yet the volume moves by only one
            // step in total, 3 to 4, not one step per event.
            assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
            assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
            assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        } finally {
            AudioChannelPlugin.volumeStream = null
        }
    }

    // ---- channels ----

    @Test
    fun l10nBridgeStoresTranslationsPerLanguage() {
        val strings = mapOf("hello" to "Hallo")
        // A successful update answers null with no error.
        assertEquals(DartSide.Answer(null, null, true), dart.call("l10n_sdk/bridge", "updateTranslations", mapOf("lang" to "de", "strings" to strings)))
        // The bridge writes through the same store that app/shared_storage reads: the language
        // under l10n_current_lang and the strings as a JSON object under l10n_strings_ plus the
        // language code.
        assertEquals("de", dart.call("app/shared_storage", "read", mapOf("key" to "l10n_current_lang")).value)
        val stored = JSONObject(dart.call("app/shared_storage", "read", mapOf("key" to "l10n_strings_de")).value as String)
        assertEquals("Hallo", stored.getString("hello"))
        // The in-memory Localizer cache is switched to the new language as well.
        assertEquals("de", Localizer.cachedLang)
        // An update that has a lang but no strings map is refused as INVALID_ARGS; getTranslations
        // answers notImplemented.
        assertEquals("INVALID_ARGS", dart.call("l10n_sdk/bridge", "updateTranslations", mapOf("lang" to "fr")).errorCode)
        assertFalse(dart.call("l10n_sdk/bridge", "getTranslations").implemented)
    }

    @Test
    fun sharedStorageWritesAndReadsBackTypedValues() {
        // write answers with the value it stored, so the string and the int both come back as they
        // were sent.
        assertEquals("Ada", dart.call("app/shared_storage", "write", mapOf("key" to "name", "value" to "Ada")).value)
        assertEquals(42, dart.call("app/shared_storage", "write", mapOf("key" to "count", "value" to 42)).value)
        assertEquals("Ada", dart.call("app/shared_storage", "read", mapOf("key" to "name")).value)
        // A write with a key but no value is INVALID_ARGS.
        assertEquals("INVALID_ARGS", dart.call("app/shared_storage", "write", mapOf("key" to "name")).errorCode)
    }

    @Test
    fun sharedStorageKeepsDoublesAsDoubles() {
        // A double round-trips as 0.75, neither widened nor turned into text; a later write of a
        // string under the same key replaces it, whatever its type.
        assertEquals(0.75, dart.call("app/shared_storage", "write", mapOf("key" to "volume", "value" to 0.75)).value)
        assertEquals(0.75, dart.call("app/shared_storage", "read", mapOf("key" to "volume")).value)
        dart.call("app/shared_storage", "write", mapOf("key" to "volume", "value" to "loud"))
        assertEquals("loud", dart.call("app/shared_storage", "read", mapOf("key" to "volume")).value)
    }

    @Test
    fun sharedStorageRemoveAllKeepsL10nKeys() {
        // removeAll deletes token and ratio but keeps the l10n_current_lang key, which still reads
        // ja afterwards.
        dart.call("app/shared_storage", "write", mapOf("key" to "l10n_current_lang", "value" to "ja"))
        dart.call("app/shared_storage", "write", mapOf("key" to "token", "value" to "t-1"))
        dart.call("app/shared_storage", "write", mapOf("key" to "ratio", "value" to 1.5))
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/shared_storage", "removeAll"))
        assertEquals("ja", dart.call("app/shared_storage", "read", mapOf("key" to "l10n_current_lang")).value)
        assertNull(dart.call("app/shared_storage", "read", mapOf("key" to "token")).value)
        assertNull(dart.call("app/shared_storage", "read", mapOf("key" to "ratio")).value)
    }

    @Test
    fun phoneNumberGivesUpperCaseSimCountryAndNoNumbersWithoutPermission() {
        // The shadow's SIM country is the lower-case de; the channel answers it upper-cased as DE.
        shadowOf(activity.getSystemService(TelephonyManager::class.java)!!).setSimCountryIso("de")
        assertEquals("DE", dart.call("app/phone_number", "getSimCountry").value)
        // No phone permission is granted in this test, so getPhoneNumbers answers an empty list
        // rather than an error.
        assertEquals(emptyList<String>(), dart.call("app/phone_number", "getPhoneNumbers").value)
    }

    @Test
    fun ringerMapsTheRingerMode() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        // Mapping traced through: vibrate counts as silent and gives mode 1, silent gives 2, and
        // normal is not silent and gives 0.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertEquals(true, dart.call("app/ringer", "isSilentMode").value)
        assertEquals(1, dart.call("app/ringer", "getRingerMode").value)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        assertEquals(2, dart.call("app/ringer", "getRingerMode").value)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        assertEquals(false, dart.call("app/ringer", "isSilentMode").value)
        assertEquals(0, dart.call("app/ringer", "getRingerMode").value)
    }

    @Test
    fun ringerEventsSendTheModeOnListenAndOnChange() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        // Listening sends the current mode at once, silent as 2; the test then broadcasts the
        // change to vibrate itself, which sends 1, so the events read [2, 1].
        val events = dart.listen("app/ringer/events")
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION))
        idle()
        assertEquals(listOf<Any?>(2, 1), events)
    }

    @Test
    fun backgroundTaskStartsAndStopsItsService() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Clears earlier starts, so that nextStartedService returns the one begin starts.
        app.clearStartedServices()
        // begin starts BackgroundTaskService with action start and passes the title on as an
        // extra; end stops that same service.
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/background_task", "begin", mapOf("title" to "Uploading")))
        val started = app.nextStartedService
        assertEquals(BackgroundTaskService::class.java.name, started.component?.className)
        assertEquals("start", started.action)
        assertEquals("Uploading", started.getStringExtra("title"))
        dart.call("app/background_task", "end")
        assertEquals(BackgroundTaskService::class.java.name, app.nextStoppedService.component?.className)
    }

    @Test
    fun systemAudioReportsBackgroundMusic() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        assertEquals(false, dart.call("app/system_audio", "isBackgroundAudioPlaying").value)
        // With the shadow reporting active music, the same call flips from false to true.
        shadowOf(audio).setIsMusicActive(true)
        assertEquals(true, dart.call("app/system_audio", "isBackgroundAudioPlaying").value)
    }

    @Test
    fun notificationSoundValidatesAndPreloadsRawResources() {
        // A soundId of 0 is refused as INVALID_ARGS; an unknown raw resource name answers -1 at
        // once.
        assertEquals("INVALID_ARGS", dart.call("app/notification_sound", "play", mapOf("soundId" to 0)).errorCode)
        assertEquals(-1, dart.call("app/notification_sound", "preloadResource", mapOf("name" to "no_such_sound")).value)
        // A known name does not answer until SoundPool reports the load; the test fires that
        // callback with notifyResourceLoaded, and idle then delivers the reply.
        val preload = Later("app/notification_sound", "preloadResource", mapOf("name" to "msg_coming"))
        assertFalse(preload.replied)
        shadowOf(SoundPlayerState.soundPool).notifyResourceLoaded(R.raw.msg_coming, true)
        idle()
        // A loaded sound answers its ID, which play takes.
        assertTrue((preload.value as Int) > 0)
    }

    @Test
    fun callSoundAnswersPerTone() {
        // An unknown tone name is INVALID_ARGS.
        assertEquals("INVALID_ARGS", dart.call("app/call_sound", "play", mapOf("tone" to "siren")).errorCode)
        // "incoming" is zone_incoming_alert: loading has begun, the tone is queued, 0.
        assertEquals(0, dart.call("app/call_sound", "play", mapOf("tone" to "incoming")).value)
        // Playing the incoming tone leaves a MediaPlayer in SoundPlayers, and stopping it answers
        // success.
        assertNotNull(SoundPlayers.mediaPlayer)
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/call_sound", "stop", mapOf("tone" to "incoming")))
    }

    @Test
    fun screenSecuritySetsAndClearsFlagSecure() {
        // Checked as a bit mask: the flags and FLAG_SECURE equal FLAG_SECURE when enabled and 0
        // after the flag is cleared.
        val secure = android.view.WindowManager.LayoutParams.FLAG_SECURE
        dart.call("app/screen_security", "setFlagSecure", mapOf("enabled" to true))
        assertEquals(secure, activity.window.attributes.flags and secure)
        dart.call("app/screen_security", "setFlagSecure", mapOf("enabled" to false))
        assertEquals(0, activity.window.attributes.flags and secure)
    }

    @Test
    fun screenSecurityEventsReportCapturesWhileListened() {
        // While listened to, a capture sends true; after cancel, the next capture adds nothing, so
        // the list stays at a single true.
        val events = dart.listen("app/screen_security/events")
        ScreenCaptureListener(activity).onScreenCaptured()
        idle()
        assertEquals(listOf<Any?>(true), events)
        // cancel is the method the Dart EventChannel sends when its stream subscription ends.
        dart.call("app/screen_security/events", "cancel")
        ScreenCaptureListener(activity).onScreenCaptured()
        idle()
        assertEquals(listOf<Any?>(true), events)
    }

    @Test
    fun monotonicClockCountsElapsedTimeAndReadsTheBootCount() {
        // The boot_count setting of 17 comes back as the string 17 in bootToken.
        Settings.Global.putInt(activity.contentResolver, "boot_count", 17)
        val first = dart.call("app/monotonic_clock", "read").value as Map<*, *>
        // idleFor moves the shadow's uptime clock by exactly 5000 ms, so the two uptimeMs readings
        // differ by 5000.
        idleFor(5000)
        val second = dart.call("app/monotonic_clock", "read").value as Map<*, *>
        assertEquals(5000L, (second["uptimeMs"] as Number).toLong() - (first["uptimeMs"] as Number).toLong())
        assertEquals("17", second["bootToken"])
    }

    @Test
    fun clipboardClearEmptiesTheClipboard() {
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // clear answers true and leaves no primary clip at all.
        clipboard.setPrimaryClip(ClipData.newPlainText("otp", "123456"))
        assertEquals(true, dart.call("app/clipboard_clear", "clear").value)
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun deviceStorageGivesTheFilesystemSize() {
        // Registers 2500 total, 1000 free and 800 available blocks for filesDir; the answer is
        // total blocks times the shadow's 4096-byte block, 2500 × 4096 = 10,240,000 bytes.
        ShadowStatFs.registerStats(activity.filesDir, 2500, 1000, 800)
        val answer = dart.call("app/device_storage", "getTotalCapacityBytes")
        assertEquals(2500L * 4096L, (answer.value as Number).toLong())
    }

    @Test
    fun shareInboundReplaysTheHiddenIntentOnce() {
        launch(intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
        assertNotNull(activity.savedIntent)
        // replayPending hands the saved share over and clears savedIntent; clear also answers
        // success, while any other method is notImplemented.
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/share.inbound", "replayPending"))
        assertNull(activity.savedIntent)
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/share.inbound", "clear"))
        assertFalse(dart.call("app/share.inbound", "other").implemented)
    }

    @Test
    fun shareDeeplinkAndShortcutChannelsImplementNoMethod() {
        // Both channels are bound, yet each answers notImplemented to the method tried here.
        assertEquals(DartSide.Answer(null, null, false), dart.call("app/share.deeplink", "getInitialLink"))
        assertEquals(DartSide.Answer(null, null, false), dart.call("app/share.shortcut", "getInitialShortcut"))
    }

    @Test
    fun imShortcutPinsALauncherShortcut() {
        val shortcuts = activity.getSystemService(ShortcutManager::class.java)!!
        // The pin is only requested where the launcher supports it, so the shadow is told that it
        // does.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true)
        val args = mapOf("appId" to "chat-42", "appName" to "Team", "appIcon" to "")
        assertEquals(DartSide.Answer(null, null, true), dart.call("im/shortcut", "addShortcut", args))
        // Polls for up to 5000 ms of wall time, 20 ms apart, so the pin can appear after the call
        // has already answered.
        val deadline = System.currentTimeMillis() + 5000
        while (shortcuts.pinnedShortcuts.none { it.id == "chat-42" } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val pinned = shortcuts.pinnedShortcuts.single { it.id == "chat-42" }
        assertEquals("Team", pinned.shortLabel.toString())
        // The pinned shortcut's intent carries a shortcut extra holding JSON with the appId, which
        // is the form the shortcut hand-over tests deliver.
        assertEquals("chat-42", JSONObject(pinned.intent!!.getStringExtra("shortcut")!!).getString("appId"))
    }

    @Test
    fun clipboardImagePutsImageFilesOnTheClipboard() {
        // A missing file and a text file both answer false; only the .png is put on the clipboard.
        assertEquals(false, dart.call("app/clipboard_image", "setImage", mapOf("path" to "/no/such.png")).value)
        val text = File(activity.cacheDir, "notes.txt").apply { writeText("x") }
        assertEquals(false, dart.call("app/clipboard_image", "setImage", mapOf("path" to text.path)).value)
        val png = File(activity.cacheDir, "pic.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The image is shared through a FileProvider whose authority is the package name plus
        // .clipboard_file_provider, typed image/png.
        assertEquals(true, dart.call("app/clipboard_image", "setImage", mapOf("path" to png.path)).value)
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("image/png", clip.description.getMimeType(0))
        assertEquals("${activity.packageName}.clipboard_file_provider", clip.getItemAt(0).uri.authority)
        assertEquals(true, dart.call("app/clipboard_image", "hasImages").value)
        // getImages reads back a copy of the image setImage put on the clipboard.
        val entry = (dart.call("app/clipboard_image", "getImages").value as List<*>).single() as List<*>
        // Slot 0 of the entry is the copy's path and slot 3 its kind; the copy holds the same 3
        // bytes as pic.png.
        assertEquals(listOf("image", 3L), listOf(entry[3], File(entry[0] as String).length()))
    }

    @Test
    fun speechRecorderChecksPermissionAndArguments() {
        // Without RECORD_AUDIO start is refused as NO_PERMISSION; after the grant, a path made
        // only of spaces is BAD_ARGS.
        assertEquals("NO_PERMISSION", dart.call("app/speech_recorder", "start", mapOf("path" to "/tmp/a.wav")).errorCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("BAD_ARGS", dart.call("app/speech_recorder", "start", mapOf("path" to "  ")).errorCode)
        // Idle recorder: stop, pause and resume have nothing to do.
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/speech_recorder", "stop"))
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/speech_recorder", "pause"))
    }

    @Test
    fun speechRecorderEventsAcceptAListener() {
        // Listening while idle sends no event, and cancel answers success.
        val events = dart.listen("app/speech_recorder/events")
        assertTrue(events.isEmpty())
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/speech_recorder/events", "cancel"))
    }

    @Test
    fun videoEditorMakesATexturePoolAndValidatesBatches() {
        // A pool of size 3 gives three distinct texture IDs; size 0 is INVALID_ARGS here, unlike
        // photo_asset.
        val ids = dart.call("app/video_editor", "initTexturePool", mapOf("size" to 3)).value as List<*>
        assertEquals(3, ids.toSet().size)
        assertEquals("INVALID_ARGS", dart.call("app/video_editor", "initTexturePool", mapOf("size" to 0)).errorCode)
        // Two times but only one slot: the lengths differ, so the batch is refused as
        // INVALID_ARGS.
        val mismatched = mapOf("times" to listOf(0.0, 1.0), "slots" to listOf(0), "width" to 64, "height" to 64)
        assertEquals("INVALID_ARGS", dart.call("app/video_editor", "generateBatchToTextures", mismatched).errorCode)
        // Releasing the pool answers success.
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/video_editor", "releaseTexturePool"))
    }

    @Test
    fun photoAssetMakesATexturePoolAndRejectsUnknownSlots() {
        // Unlike video_editor, a size of 0 answers an empty list instead of an error.
        val ids = dart.call("app/photo_asset", "initTexturePool", mapOf("size" to 2)).value as List<*>
        assertEquals(2, ids.toSet().size)
        assertEquals(emptyList<Any>(), dart.call("app/photo_asset", "initTexturePool", mapOf("size" to 0)).value)
        // Slot 7 lies outside the pool of 2, and -1 is negative; requestTexture answers false for
        // both.
        val request = mapOf("assetId" to "42", "slot" to 7, "width" to 10, "height" to 10)
        assertEquals(false, dart.call("app/photo_asset", "requestTexture", request).value)
        assertEquals(false, dart.call("app/photo_asset", "requestTexture", request + ("slot" to -1)).value)
    }

    @Test
    fun generalSetsValidGestureExclusionRects() {
        // The second rect has zero width (5 to 5) and is dropped; the third's doubles are cut
        // toward zero, so 1.9 becomes 1 and 30.2 becomes 30.
        val rects = listOf(
            mapOf("left" to 0, "top" to 10, "right" to 100, "bottom" to 200),
            mapOf("left" to 5, "top" to 5, "right" to 5, "bottom" to 9),
            mapOf("left" to 1.9, "top" to 2, "right" to 30.2, "bottom" to 40),
        )
        assertEquals(true, dart.call("im/general", "setSystemGestureExclusionRects", mapOf("rects" to rects)).value)
        // idle lets any posted update land before the decor view is read.
        idle()
        assertEquals(listOf(Rect(0, 10, 100, 200), Rect(1, 2, 30, 40)), activity.window.decorView.systemGestureExclusionRects)
    }

    @Test
    fun autoStartReportsUnknownOffMiuiAndOpensTheFirstSettingsScreen() {
        // The Robolectric device is no MIUI build, so getState answers unknown;
        // openAutoStartSettings still starts the first screen, the OP_AUTO_START action, with
        // FLAG_ACTIVITY_NEW_TASK set.
        assertEquals("unknown", dart.call("app/auto_start", "getState").value)
        assertEquals(true, dart.call("app/auto_start", "openAutoStartSettings").value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("miui.intent.action.OP_AUTO_START", started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun versionUpdateInstallsOnlyApksFromTheUpdateCache() {
        // An APK outside cacheDir/app_update is refused as INSTALL_LAUNCH_FAILED.
        val outside = File(activity.cacheDir, "other.apk").apply { writeText("x") }
        assertEquals("INSTALL_LAUNCH_FAILED", dart.call("app/version_update", "installApk", mapOf("path" to outside.path)).errorCode)
        val apk = File(activity.cacheDir, "app_update/update.apk").apply { parentFile!!.mkdirs(); writeText("x") }
        // Without install permission, the plugin opens the settings screen for this package,
        // addressed as package: plus the package name, and answers INSTALL_PERMISSION_REQUIRED.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("INSTALL_PERMISSION_REQUIRED", dart.call("app/version_update", "installApk", mapOf("path" to apk.path)).errorCode)
        assertEquals("package:${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // With the permission, the installer is started on the APK with the package-archive MIME
        // type.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/version_update", "installApk", mapOf("path" to apk.path)))
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
    }

    @Test
    fun bluetoothEnableAnswersWithTheDialogResult() {
        // request starts ACTION_REQUEST_ENABLE for a result and holds its reply; RESULT_OK fed
        // back through receiveResult answers true.
        val request = Later("app/bluetooth_enable", "request")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.action)
        assertFalse(request.replied)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(true, request.value)
    }

    @Test
    fun bluetoothBondReadsTheBondStateOfTheAddress() {
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // The bond state is set on the upper-case address, yet the lower-case query still finds
        // it.
        shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")).setBondState(BluetoothDevice.BOND_BONDED)
        assertEquals(true, dart.call("app/bluetooth_bond", "isBonded", mapOf("address" to "aa:bb:cc:dd:ee:01")).value)
        assertEquals(false, dart.call("app/bluetooth_bond", "isBonded", mapOf("address" to "AA:BB:CC:DD:EE:02")).value)
        // An address that is not valid answers null instead of an error.
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/bluetooth_bond", "isBonded", mapOf("address" to "not-a-mac")))
    }

    @Test
    fun callPushDeliversAndHandsOverThePendingCall() {
        // offer makes the activity send onIncomingCallFromPush carrying the callId;
        // consumePendingIncomingCall then returns the call's map once and null on the next call.
        val seen = dart.calls("app/call_push")
        CallPushStore.offer(PendingCall("c-7", "s-1", "u-9", "Ann", true, 42, 1, "", 1000L, 61000L, 2))
        idle()
        assertEquals(listOf("onIncomingCallFromPush" to "c-7"), seen.map { it.method to (it.arguments as Map<*, *>)["callId"] })
        assertEquals("Ann", (dart.call("app/call_push", "consumePendingIncomingCall").value as Map<*, *>)["callerName"])
        assertEquals(DartSide.Answer(null, null, true), dart.call("app/call_push", "consumePendingIncomingCall"))
    }

    /**
     * 29 names; the reflection test checks that the engine has a handler for each of them and
     * drops all of them on close.
     */
    companion object {
        /** The channels MainActivity.configureFlutterEngine binds. */
        val CHANNELS = listOf(
            "l10n_sdk/bridge", "app/shared_storage", "app/phone_number", "app/ringer", "app/ringer/events",
            "app/background_task", "app/system_audio", "app/notification_sound", "app/call_sound",
            "app/screen_security", "app/screen_security/events", "app/monotonic_clock", "app/clipboard_clear",
            "app/device_storage", "app/share.inbound", "app/share.deeplink", "app/share.shortcut", "im/shortcut",
            "app/clipboard_image", "app/speech_recorder", "app/speech_recorder/events", "app/video_editor",
            "app/photo_asset", "im/general", "app/auto_start", "app/version_update", "app/bluetooth_enable",
            "app/bluetooth_bond", "app/call_push",
        )
    }
}
