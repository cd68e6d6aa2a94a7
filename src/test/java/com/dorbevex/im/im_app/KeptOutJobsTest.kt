/*
 * Checks that the speech recorder reports a progress event whose decibel value matches a steady
 * fake microphone input. The test puts an audio source on Robolectric's AudioRecord shadow and
 * subscribes to the recorder's event channel through DartSide. It then sends start and stop as raw
 * method calls, whose answers are collected by Pending. Answers and events reach the test only
 * when the main looper runs, so every wait alternates a short sleep with idling that looper.
 * Teardown clears the audio source so that later tests start without it.
 */
package com.dorbevex.im.im_app

import android.Manifest
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import kotlin.math.log10

/** Jobs served by files that were kept out of the build, run through MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class KeptOutJobsTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        controller.pause().stop().destroy()
    }

    @Test
    fun speechRecorderPostsProgressWithTheInputLevel() {
        controller = startMainActivity()
        val engine = controller.get().flutterEngine!!
        val dart = DartSide(engine)
        // A steady input at 1000 of 32767: the recorder's capture loop reads it in small blocks.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read fills at most 256 shorts with 1000 and sleeps 2 ms, giving a constant
            // level at a steady pace.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(2)
                val count = minOf(sizeInShorts, 256)
                audioData.fill(1000, offsetInShorts, offsetInShorts + count)
                return count
            }
        })
        // Granted before the event channel is opened and before start is sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val events = dart.listen("app/speech_recorder/events")
        val output = File(RuntimeEnvironment.getApplication().cacheDir, "speech.wav")

        // The recorder starts on a worker thread and answers on the main thread once capture runs.
        val started = send(engine, "app/speech_recorder", "start", mapOf("path" to output.path))
        var progress: Map<*, *>? = null
        // Up to 300 rounds of 10 ms, about 3 seconds, until an event map with type "progress"
        // arrives.
        for (i in 0 until 300) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            progress = events.filterIsInstance<Map<*, *>>().firstOrNull { it["type"] == "progress" }
            if (progress != null) break
        }
        // Start is awaited only after progress is seen; its answer must be true.
        assertEquals(true, started.await())
        send(engine, "app/speech_recorder", "stop").await()

        assertNotNull(progress)
        // 1000 / 32767 ≈ 0.0305, and log10 of that ≈ -1.515, so the expected level is about -30.3
        // dB, allowed to differ by 0.5.
        val expectedDb = 20 * log10(1000.0 / 32767.0)
        assertEquals(expectedDb, progress!!["decibel"] as Double, 0.5)
    }

    /** A call whose answer comes later, from a worker thread through the main looper. */
    private class Pending {
        /**
         * The value is written before this flag, so a reader that sees true also sees the value.
         */
        @Volatile var answered = false
        var value: Any? = null

        /**
         * Waits up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round;
         * with no answer by then, check throws.
         */
        fun await(): Any? {
            for (i in 0 until 500) {
                if (answered) break
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            check(answered) { "no answer" }
            return value
        }
    }

    /**
     * Unlike DartSide.call, this does not idle the looper, so the caller can keep polling events
     * while the answer is still pending.
     */
    private fun send(engine: FlutterEngine, channel: String, method: String, arguments: Any? = null): Pending {
        val pending = Pending()
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
        engine.dartExecutor.handlePlatformMessage(channel, message) { reply ->
            pending.value = StandardMethodCodec.INSTANCE.decodeEnvelope(reply!!)
            pending.answered = true
        }
        return pending
    }
}
