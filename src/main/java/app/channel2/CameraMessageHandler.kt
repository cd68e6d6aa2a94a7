/*
 * Answers camera channel calls from the Flutter side, with one handler instance per call chosen by
 * callId. Most branches read PresentationState.callScreen and its cameraController and change
 * their fields directly, while the resolution, exposure and focus calls go through api. Each
 * branch catches any Throwable and replies once with a list: one element (null or the result) on
 * success, or three elements (code, message, details) on failure. Argument casts run before the
 * try, so a payload of the wrong shape throws out of onMessage instead of producing an error
 * reply.
 */
package app.channel2

import app.call.ui.PresentationState
import io.flutter.plugin.common.BasicMessageChannel

/**
 * callId is fixed per instance, so each handler serves one message type; 0 to 7 have their own
 * branches, and any other value falls through to the facing query in the else branch.
 */
internal class CameraMessageHandler(
    private val api: CameraHostApiRef,
    private val callId: Int,
) : BasicMessageChannel.MessageHandler<Any?> {
    /**
     * The suppression covers the casts of payload to List<Any?> in the branches that take
     * arguments.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(
        payload: Any?,
        reply: BasicMessageChannel.Reply<Any?>
    ) {
        when (callId) {
            0 -> {
                val wrapped: List<Any?> = try {
                    val callScreen = PresentationState.callScreen
                    val controller = callScreen?.cameraController
                    // With no call screen or no controller, only the visibility flag is set and no
                    // camera state is touched; the call still reports success.
                    if (callScreen == null || controller == null) {
                        PresentationState.isVisible = true
                    } else {
                        // Both flags are set before canBind() runs; bindCamera() is called only
                        // when canBind() returns true, while cameraEnabled and refreshControls()
                        // follow in either case.
                        controller.previewReady = true
                        controller.enabled = true
                        if (controller.canBind()) controller.bindCamera()
                        callScreen.cameraEnabled = true
                        callScreen.refreshControls()
                    }
                    // listOf(null) is the success reply for calls that return no value.
                    listOf(null)
                } catch (e: Throwable) {
                    // A ChannelError keeps its own code, message and details. Any other
                    // throwable is reported by its class name, its toString() and its cause plus
                    // stack trace.
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                // The reply is sent exactly once, after the try/catch, on both success and
                // failure.
                reply.reply(wrapped)
            }
            1 -> {
                val wrapped: List<Any?> = try {
                    val callScreen = PresentationState.callScreen
                    val controller = callScreen?.cameraController
                    // With a controller, the preview flag is cleared, all use cases are unbound
                    // from the provider if one exists, the camera reference is dropped and
                    // analysis is turned off.
                    if (controller != null) {
                        controller.previewReady = false
                        controller.cameraProvider?.unbindAll()
                        controller.camera = null
                        controller.analysisEnabled = false
                    }
                    // cameraEnabled is cleared whenever a call screen exists, even if it has no
                    // controller.
                    callScreen?.cameraEnabled = false
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            2 -> {
                val wrapped: List<Any?> = try {
                    val callScreen = PresentationState.callScreen
                    // With no call screen the switch is skipped, and success is still reported.
                    callScreen?.switchCamera()
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            3 -> {
                // The payload is a one-element list; a first element that is not a Boolean throws
                // ClassCastException here, before the try, so no error reply is built.
                val enabledArg = (payload as List<Any?>)[0] as Boolean
                val wrapped: List<Any?> = try {
                    val callScreen = PresentationState.callScreen
                    val controller = callScreen?.cameraController
                    if (controller != null) {
                        controller.enabled = enabledArg
                        // Enabling binds only when canBind() allows it; previewReady and
                        // callScreen.cameraEnabled are left as they are.
                        if (enabledArg) {
                            if (controller.canBind()) controller.bindCamera()
                        } else {
                            // Disabling repeats the teardown of branch 1, except that previewReady
                            // and callScreen.cameraEnabled are not changed.
                            controller.cameraProvider?.unbindAll()
                            controller.camera = null
                            controller.analysisEnabled = false
                        }
                    }
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            4 -> {
                // The request is passed unchanged to api, and its return value becomes the single
                // element of the success list.
                val requestArg = (payload as List<Any?>)[0] as SetResolutionRequest
                val wrapped: List<Any?> = try {
                    val res = api.buildCaptureConfig(requestArg)
                    listOf(res)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            5 -> {
                val onArg = (payload as List<Any?>)[0] as Boolean
                val wrapped: List<Any?> = try {
                    val callScreen = PresentationState.callScreen
                    // The torch changes only when a bound camera exists; if any link in the chain
                    // is null, nothing happens and success is still returned. The result of
                    // enableTorch is not inspected.
                    callScreen?.cameraController?.camera?.cameraControl?.enableTorch(onArg)
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            6 -> {
                // The fraction is passed to api as received; no range is checked in this branch.
                val fractionArg = (payload as List<Any?>)[0] as Double
                val wrapped: List<Any?> = try {
                    api.setExposureFraction(fractionArg)
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            7 -> {
                val args = payload as List<Any?>
                // The payload carries x first and y second, both Double; neither value is
                // range-checked here.
                val normalizedXArg = args[0] as Double
                val normalizedYArg = args[1] as Double
                val wrapped: List<Any?> = try {
                    api.focusAt(normalizedXArg, normalizedYArg)
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                val wrapped: List<Any?> = try {
                    val callScreen = PresentationState.callScreen
                    // The reply falls back to CameraFacing.FRONT whenever the chain yields null,
                    // for example when no call screen exists.
                    val result =
                        callScreen?.cameraController?.facing ?: CameraFacing.FRONT
                    listOf(result)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e::class.java.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }
}
