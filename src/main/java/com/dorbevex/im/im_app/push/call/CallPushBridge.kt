/*
 * Connects CallPushStore to Dart over the "app/call_push" channel. register installs the method
 * handler and a store listener that pushes each new call to Dart, and unregister removes both.
 * Dart can also pull the stored call with consumePendingIncomingCall, which empties the store, or
 * stop ringing with stopCallRing.
 */
package com.dorbevex.im.im_app.push.call

import android.content.Context
import com.dorbevex.im.im_app.push.PushLog
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter MethodChannel 处理——处理来自 Flutter 的 MethodChannel 调用，同时维护 MethodChannel 生命周期。
 */
object CallPushBridge {

    private const val SCOPE = "CallPushBridge"
    private const val CHANNEL = "app/call_push"
    private const val METHOD_ON_INCOMING = "onIncomingCallFromPush"

    /**
     * Must run before Dart can receive pushed calls; the listener calls invokeMethod on the main
     * looper because CallPushStore posts it there.
     */
    fun register(aContext: Context, aFlutterEngine: FlutterEngine) {
        val channel = MethodChannel(aFlutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result -> handleMethodCall(aContext, call, result) }

        // 注册监听器：有新来电时直投 Dart
        CallPushStore.setListener { pending ->
            channel.invokeMethod(METHOD_ON_INCOMING, pending.toMap())
        }

        PushLog.i(SCOPE, "register 完成，已挂 Dart 直投口")
    }

    /** Answers one call on the "app/call_push" channel. */
    fun handleMethodCall(aContext: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "consumePendingIncomingCall" -> {
                val pending = CallPushStore.consume()
                // Replies with null when no call is stored.
                result.success(pending?.toMap())
            }

            "stopCallRing" -> {
                val callId = call.argument<String>("callId").orEmpty()
                PushLog.i(SCOPE, "stopCallRing callId=$callId")
                CallPushStore.clearIfMatches(callId)
                // The ring service is stopped even when callId is missing or does not match; in
                // that case clearIfMatches leaves the store untouched.
                NotificationCallService.stop(aContext)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    fun unregister(aFlutterEngine: FlutterEngine) {
        CallPushStore.setListener(null)
        // A new MethodChannel with the same name on the same messenger, so clearing its handler
        // removes the handler that register installed.
        MethodChannel(aFlutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler(null)
        PushLog.i(SCOPE, "unregister 完成")
    }
}
