/*
 * Packs up to three untyped values and an integer `kind` into a no-argument function, so many
 * deferred jobs share one class and are told apart only when invoked. The kinds map a
 * credential-creation error to a credential exception and hand it to an executor, export settings
 * to a stream, report an RTMP connect failure, store a refreshed session token, and apply a video
 * sender policy under a holder's acquire and release. Others set up a preview target, tear down a
 * video processing pipeline, post executor jobs, and run a capture action into a future. Each kind
 * casts the three fields to its own types, so the constructor that built the object decides which
 * kinds can run.
 */
package app.dispatch

import android.os.Handler
import token.TokenInfo
import capture.CaptureClosedException
import capture.ConnectionState
import capture.ScreenSession
import com.example.camera_kit.camera.activities.CameraActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.UnsupportedApiCallException
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import com.pedro.common.ConnectFailureDiagnostic
import credential.ExecutorHolder
import credentialsupport.ConnectRunnableWithResult
import credentialsupport.RetryableStatusCodes
import com.pedro.common.ConnectFailureDiagnosticListener
import com.pedro.rtmp.rtmp.RtmpConnectionFailureNotifier
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import util.Logger2
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.RtpSender
import pipeline.LayerKind
import render.RtcTarget
import rtc.PeerConnectionTask
import app.rtc3.DesiredVideoSenderPolicy
import app.rtc3.PeerConnectionHolder
import app.rtc3.TextureFrameConverter
import app.rtc3.VideoProcessingCallbackTargets
import app.rtc3.RtcSession
import rtc.WhipClient
import webrtc.sender.Failed
import webrtc.sender.RtcVideoSenderApplier
import webrtc.sender.SenderResult
import toast.ToastHelper

/**
 * The fields `first`, `second` and `third` have no fixed meaning; invoke reads them by position
 * for the current kind, so the order each constructor passes them in matters.
 */
class TaskLambda(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : () -> Any? {
    /**
     * The controller (androidx.credentials' CreatePublicKeyCredentialController) is not stored; only the error, executor and callback travel, always as kind
     * 0.
     */
    constructor(controller: Any, error: Exception, executor: Executor, callback: CredentialManagerCallback<*, *>) : this(error, executor, callback, 0)
    /**
     * Reorders its arguments so the future lands in `first`, the executor in `second` and the
     * holder in `third`, which is the layout kinds 8 to 10 read.
     */
    constructor(targetWebView: Executor, task: ExecutorHolder, future: Any?, kind: Int) : this(future, targetWebView, task, kind)
    /**
     * Always builds kind 5; `client` is not stored, while `sink` and the EGL context fill `second`
     * and `third`.
     */
    constructor(func: () -> Any?, client: WhipClient, sink: RtcTarget, eglContext: EglBase.Context) : this(func, sink, eglContext, 5)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val error = first as java.lang.Exception
                val taskV2 = second as Executor
                val task = third as ExecutorHolder
                // Only ApiException codes are mapped one by one; anything else becomes a
                // non-retryable failure unless it is an UnsupportedApiCallException.
                val result = if (error is ApiException) {
                    // Codes 16, 17 and 8 are checked before the retryable set, so if that set also
                    // holds one of them, the specific mapping wins.
                    when {
                        error.statusCode == 16 -> {
                            CreateCredentialCancellationException(error.message)
                        }
                        error.statusCode == 17 -> {
                            CreateCredentialUnsupportedException("API is not supported: " + error.message)
                        }
                        error.statusCode == 8 -> {
                            CreateCredentialNoCreateOptionException(error.message)
                        }
                        // Codes in the retryable set are interrupted; all other codes fall
                        // through to an unknown failure.
                        RetryableStatusCodes.codes.contains(error.statusCode) -> {
                            CreateCredentialInterruptedException(error.message)
                        }
                        else -> {
                            CreateCredentialUnknownException("Conditional create failed, failure: " + error.message)
                        }
                    }
                } else {
                    if (error is UnsupportedApiCallException) {
                        CreateCredentialUnsupportedException("API is unsupported")
                    } else {
                        // Here the message carries the exception's string form, usually its class
                        // name plus message, rather than the message alone as in the ApiException
                        // branches.
                        CreateCredentialUnknownException("Conditional create failed, failure: " + error)
                    }
                }

                // The mapped exception goes to the executor together with the holder inside a
                // SwitchRunnable of kind 0, so this branch does no delivery on the calling thread.
                taskV2.execute(SwitchRunnable(0, task, result))
            }
            1 -> {
                val outputStream = first as OutputStream
                val activity = second as CameraActivity
                val settingsMap = third as java.util.LinkedHashMap<Any?, Any?>
                // `use` closes the writer, and with it the passed stream, even when a write
                // throws; the toast runs only after every entry has been written and the writer
                // closed.
                outputStream.bufferedWriter().use { writer ->
                    settingsMap.forEach { (key, value) ->
                        writer.write("${key as String}=$value")
                        writer.newLine()
                    }
                }
                ToastHelper.show(activity, 0, "Settings exported successfully")
            }
            2 -> {
                val rtmpConnectionFailureNotifier = first as RtmpConnectionFailureNotifier
                val rtmpUrl = second as String
                // The diagnostic may be null and is forwarded unchanged.
                val diagnostic = third as ConnectFailureDiagnostic?
                // The notifier's main-thread step: a diagnostic listener also gets the diagnostic.
                when (val checker = rtmpConnectionFailureNotifier.connectChecker) {
                    is ConnectFailureDiagnosticListener -> checker.onConnectionFailed(rtmpUrl, diagnostic)
                    else -> checker.onConnectionFailed(rtmpUrl)
                }
            }
            3 -> {
                val videoSource = first as RtcSession
                val requestBody = second as String
                // This is an optional expiry override in epoch seconds; when it is null, the
                // validated token's expireEpochSecond is used instead.
                var resetHeaders = third as Long?

                videoSource.ensureNotReleased()
                val coordinator = videoSource.engine
                val connection = coordinator.mediaBackend
                if (connection != null) {
                    val client: TokenInfo? =
                        connection.validateToken(requestBody, "TOKEN_REFRESH", false)
                    if (client != null) {
                        connection.sessionToken = requestBody
                        if (resetHeaders == null) {
                            resetHeaders = client.expireEpochSecond
                        }
                        connection.tokenExpiresAt = resetHeaders
                        // The refresh flag is cleared only on this success path.
                        connection.tokenRefreshStarted = false

                        // Signaling receives the new token and expiry before authenticate is
                        // called with that same token.
                        val channel = connection.signaling
                        if (channel != null) {
                            channel.authToken = requestBody
                            channel.tokenExpiresAtSec = resetHeaders
                        }

                        val callback = connection.signaling
                        if (callback != null) {
                            callback.authenticate(requestBody)
                        }

                    }
                }
            }
            4 -> {
                val pc = first as PeerConnectionHolder
                val sender = second as RtpSender
                val params = third as DesiredVideoSenderPolicy

                // Starts as a failure, so a holder that cannot be acquired, or is already
                // disposed, returns this result without touching the sender.
                var result: SenderResult =
                    Failed(IllegalStateException("PeerConnection holder closed before Sender policy apply"))
                // Release sits in finally and runs only after a successful acquire, so acquires
                // and releases stay paired even when apply throws.
                if (pc.acquire()) {
                    try {
                        if (!pc.disposed) {
                            result = RtcVideoSenderApplier.apply(sender, params.policy)
                        }
                    } finally {
                        pc.release()
                    }
                }
                return result
            }
            5 -> {
                val preview = first as () -> Any?
                val safeBase = second as RtcTarget
                val baseContext = third as EglBase.Context
                // The preview function decides whether the target is touched at all; a false
                // result skips both initialisation and configuration.
                if (preview.invoke() as Boolean) {
                    // A failed initialisation is only logged and does not stop the mirror and
                    // scaling setup below.
                    val error = runCatching {
                        safeBase.initialize(baseContext)
                    }.exceptionOrNull()
                    if (error != null) {
                        Logger2.logError(
                            "Init preview target failed or target was already initialized: ",
                            error.message,
                            "WhipClient"
                        )
                    }
                    try {
                        safeBase.setMirror(false)
                        safeBase.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                    } catch (e: Exception) {
                        // Configuring the preview target is best effort.
                    }
                }
            }
            6 -> {
                val bridge = first as LayerKind
                val mHandler = second as Handler
                val videoSource = third as WhipClient
                // Any throwable during teardown marks the bridge as failed, clears it as the
                // pending release and counts down the latch before rethrowing, so a thread waiting
                // on doneLatch is released on both paths.
                try {
                    val targets = bridge.targets as VideoProcessingCallbackTargets?
                    if (targets != null) {
                        // Entries can only be null here; the call on each one fails and is swallowed.
                        for (callback in targets.primaryCallbacks) {
                            if (callback != null) {
                                throw ClassCastException()
                            }
                            runCatching { throw NullPointerException() }
                        }
                    }
                    val otherTargets = bridge.targets as VideoProcessingCallbackTargets?
                    if (otherTargets != null) {
                        for (callback in otherTargets.secondaryCallbacks) {
                            if (callback != null) {
                                throw ClassCastException()
                            }
                            runCatching { throw NullPointerException() }
                        }
                    }
                    (bridge.converter as TextureFrameConverter?)?.flushPending(mHandler)
                    // Targets and converter are cleared only while the client still holds this
                    // bridge's instances, compared by identity under pipelineLock, so a newer
                    // pipeline set in the meantime is left alone.
                    synchronized(videoSource.pipelineLock) {
                        if (videoSource.callbackTargets === bridge.targets as VideoProcessingCallbackTargets?) {
                            videoSource.callbackTargets = null
                        }
                        if (videoSource.textureConverter === bridge.converter as TextureFrameConverter?) {
                            videoSource.textureConverter = null
                        }
                    }
                } catch (t: Throwable) {
                    (bridge.succeeded as AtomicBoolean).set(false)
                    synchronized(videoSource.pipelineLock) {
                        if (videoSource.pendingRelease === bridge) {
                            videoSource.pendingRelease = null
                        }
                    }

                    (bridge.doneLatch as CountDownLatch).countDown()
                    throw t
                }
                (bridge.succeeded as AtomicBoolean).set(true)
                synchronized(videoSource.pipelineLock) {
                    if (videoSource.pendingRelease === bridge) {
                        videoSource.pendingRelease = null
                    }
                }

                (bridge.doneLatch as CountDownLatch).countDown()
            }
            7 ->{
                val incomingFrameBarrier = first as AtomicBoolean
                @Suppress("UNCHECKED_CAST")
                val processingDone = second as Function1<Any?, Unit>
                val videoSource = third as WhipClient
                // The barrier and callback pass through untouched, with false as the third
                // argument.
                videoSource.runOnceOnMain(incomingFrameBarrier, processingDone, false)
            }
            8 -> {
                val targetWebView = second as Executor
                val task = third as ExecutorHolder
                val future = first
                // Kinds 8 to 10 only post a job to the executor; nothing else runs on the calling
                // thread.
                targetWebView.execute(PeerConnectionTask(28,task,future))
            }
            9 -> {
                val targetWebView = second as Executor
                val task = third as ExecutorHolder
                val future = first as credential.ConnectionCallback
                // Kinds 9 and 10 share ConnectRunnableWithResult and differ only in its last
                // argument, 0 or 1.
                targetWebView.execute(ConnectRunnableWithResult(task,future,0))
            }
            10 -> {
                val targetWebView = second as Executor
                val task = third as ExecutorHolder
                val future = first as credentialerror.GetCredentialErrorInfo
                targetWebView.execute(ConnectRunnableWithResult(task,future,1))
            }
            else -> {
                // Every kind above 10, and any negative kind, lands here.
                val holder = first as ScreenSession
                val future = second as CompletableFuture<Any?>
                val captureAction = third as () -> Any?

                val isOpen = synchronized(holder.lock) {
                    holder.state == ConnectionState.OPEN && !future.isCancelled
                }
                if (!isOpen) {
                    // Once the future is already done, for example cancelled, this completion
                    // returns false and changes nothing.
                    future.completeExceptionally(CaptureClosedException())
                } else {
                    try {
                        // Every throwable from the action, Errors included, completes the future
                        // exceptionally instead of reaching the caller of invoke.
                        future.complete(captureAction.invoke())
                    } catch (throwable: Throwable) {
                        future.completeExceptionally(throwable)
                    }
                }
            }
        }
        // Every kind except 4 returns Unit.
        return Unit
    }
}
