package com.dorbevex.im.im_app

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

/**
 * The start example: the host's part. SplashActivity starts MainActivity; the Dart side is played
 * over the engine's messenger, each answer printed; finishing the activity runs cleanUpFlutterEngine.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash hands over after its first frame is drawn.
        splash.window.decorView.viewTreeObserver.dispatchOnDraw()
        shadowOf(Looper.getMainLooper()).idle()
        val next = checkNotNull(shadowOf(splash).nextStartedActivity) { "SplashActivity started nothing" }
        println("SplashActivity started ${next.component?.className}")

        val controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val engine = controller.get().flutterEngine!!
        println("app/monotonic_clock read -> ${call(engine, "app/monotonic_clock", "read")}")
        println("app/shared_storage write -> ${call(engine, "app/shared_storage", "write", mapOf("key" to "greeting", "value" to "hello"))}")
        println("app/shared_storage read -> ${call(engine, "app/shared_storage", "read", mapOf("key" to "greeting"))}")
        println("app/device_storage getTotalCapacityBytes -> ${call(engine, "app/device_storage", "getTotalCapacityBytes")}")

        controller.get().finish()
        controller.pause().stop().destroy()
    }

    /** One method call as the Dart side makes it; the decoded answer, or what came instead. */
    private fun call(engine: FlutterEngine, channel: String, method: String, arguments: Any? = null): Any? {
        var reply: ByteBuffer? = null
        var replied = false
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
        engine.dartExecutor.handlePlatformMessage(channel, message) { replied = true; reply = it }
        shadowOf(Looper.getMainLooper()).idle()
        if (!replied) return "(no answer yet)"
        val bytes = reply ?: return "(not implemented)"
        return try {
            StandardMethodCodec.INSTANCE.decodeEnvelope(bytes)
        } catch (e: FlutterException) {
            "error ${e.code}: ${e.message}"
        }
    }
}
