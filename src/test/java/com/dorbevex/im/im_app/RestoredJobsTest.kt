/*
 * Drives MainActivity's Flutter engine under Robolectric as the Dart side would. Each test encodes
 * a method call with the standard codec and hands it to the engine's DartExecutor. It then spins
 * the main looper until the reply, which is produced on worker threads, comes back. Every test
 * sizes a texture pool with initTexturePool before any request names a slot, then checks the
 * boolean answers for a photo batch, a single file thumbnail and a video frame batch.
 */
package com.dorbevex.im.im_app

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.ByteBuffer

/** Jobs whose callback classes were put back: photo and video thumbnails, through MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class RestoredJobsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so flutterEngine is
        // available to callAndWait.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun tearDown() {
        activity.finish()
        // The activity is finished first, then the controller drives it down to destroy, so each
        // test starts from a fresh activity.
        controller.pause().stop().destroy()
    }

    /** Calls [method] on [channel] and runs the main looper until the answer comes back from the worker threads. */
    private fun callAndWait(channel: String, method: String, arguments: Any?): Any? {
        var reply: ByteBuffer? = null
        // A separate flag is needed because a null reply buffer is itself a possible answer, so
        // reply alone cannot show that the callback ran.
        var replied = false
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
        activity.flutterEngine!!.dartExecutor.handlePlatformMessage(channel, message) { replied = true; reply = it }
        // Ten seconds at most; the loop leaves early once the callback has fired.
        val deadline = System.currentTimeMillis() + 10_000
        while (!replied && System.currentTimeMillis() < deadline) {
            // The reply is posted back to the main looper, so the looper has to be idled while the
            // sleep gives the worker threads time to run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(replied) { "no answer on $channel for $method" }
        // decodeEnvelope returns the success value or throws FlutterException for an error
        // envelope; a null reply makes the !! throw.
        return StandardMethodCodec.INSTANCE.decodeEnvelope(reply!!)
    }

    @Test
    fun photoBatchAnswersOneFlagPerItemOnceEveryJobIsDone() {
        callAndWait("app/photo_asset", "initTexturePool", mapOf("size" to 2))
        // Two jobs are submitted (slots 0 and 1); the third item has no slot and stays false. The
        // assets cannot be loaded here, so the jobs finish with false.
        val items = listOf(
            mapOf("assetId" to "1", "slot" to 0, "width" to 8, "height" to 8),
            mapOf("assetId" to "2", "slot" to 1, "width" to 8, "height" to 8, "type" to 1),
            mapOf("assetId" to "3", "width" to 8, "height" to 8),
        )
        // The answer is one flag per item in request order, so the slotless third item still takes
        // the third position.
        assertEquals(listOf(false, false, false), callAndWait("app/photo_asset", "requestTexturesBatch", mapOf("items" to items)))
    }

    @Test
    fun photoFileThumbnailIsDrawnIntoItsSlot() {
        callAndWait("app/photo_asset", "initTexturePool", mapOf("size" to 1))
        val file = File(activity.cacheDir, "thumb.png")
        // Writes a 16x16 opaque red PNG into the cache dir, giving the decoder a real image file
        // to scale to 8x8.
        file.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val request = mapOf("path" to file.path, "slot" to 0, "width" to 8, "height" to 8)
        assertEquals(true, callAndWait("app/photo_asset", "requestTextureForFile", request))
    }

    @Test
    fun videoBatchWithoutAnAssetAnswersFalsePerTime() {
        callAndWait("app/video_editor", "initTexturePool", mapOf("size" to 2))
        val batch = mapOf("times" to listOf(0.0, 0.5), "slots" to listOf(0, 1), "width" to 8, "height" to 8)
        // No initAsset call precedes the batch, so there is no video to read; both times, paired
        // with slots 0 and 1, answer false.
        assertEquals(listOf(false, false), callAndWait("app/video_editor", "generateBatchToTextures", batch))
    }
}
