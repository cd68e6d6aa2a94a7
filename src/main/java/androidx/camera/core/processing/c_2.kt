/*
 * Packs a call into a Runnable: three untyped arguments and an integer kind are stored when the
 * object is built, and run() later casts them and dispatches on the kind. Most kinds forward
 * straight to a static helper on a camera, audio, Firestore, Flutter plugin, WebView or Sentry
 * class. A few carry their own bodies, such as ending a view transition, filling a call-session
 * manager, scanning barcodes from an image file and releasing an audio track. Each instance must
 * be built with arguments whose runtime types match its kind, because nothing is checked before
 * run().
 */
package androidx.camera.core.processing

import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.camera.core.ImageProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.concurrent.futures.k_2
import androidx.fragment.app.e_2
import androidx.fragment.app.f2_2
import androidx.fragment.app.p_2
import androidx.fragment.app.t1_2

import app.callbacks.f_2
import app.support.u0_2
import be.f0
import be.i0_2
import app.codec.n_2
import app.call.webrtc.g0_2
import app.call.webrtc.w0_2
import app.call.webrtc.x_2
import media.output.v_2
import ne.r_2
import y3.h0_2

import qrscanner.CallbackRunnable
import qrscanner.InternalBarCodeScanner

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.util.AsyncQueue
import com.google.mlkit.vision.common.InputImage
import com.pedro.library.view.GlStreamInterface
import com.signify.hue.flutterreactiveble.d_2

import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import io.sentry.IScope
import io.sentry.ReplayRecording
import io.sentry.SentryOptions
import io.sentry.SpanContext
import io.sentry.android.ndk.NdkScopeObserver
import io.sentry.android.replay.ReplayCache
import io.sentry.android.replay.screenshot.PixelCopyStrategy
import io.sentry.android.replay.util.ExecutorsKt
import io.sentry.android.replay.util.PersistableLinkedList
import io.sentry.cache.PersistingScopeObserver

import java.io.File
import java.io.Serializable
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

/**
 * b, c and d are kept as Any? and only cast inside run(), so a wrong type surfaces as a
 * ClassCastException when the task runs, not when it is built.
 */
class c_2(
    val b: Any?,
    val c: Any?,
    val d: Any?,
    val a: Int
) : Runnable {

    /**
     * Takes the Runnable first but stores it in c and the other object in b. When the arguments
     * fit these types, Kotlin resolves to this more specific overload, so such calls land swapped
     * relative to the primary constructor. That is the layout kinds 12 and 25 read.
     */
    constructor(runnable: Runnable?, obj: Any?, serializable: Serializable?, type: Int) : this(obj, runnable, serializable, type)

    override fun run() {
        // Each branch trusts a to describe b, c and d. Any value not listed, for example -1 or 29,
        // falls into the else branch and is treated as an audio-track release.
        when (a) {
            0 -> DefaultSurfaceProcessor.m(b as DefaultSurfaceProcessor, c as Runnable, d as Runnable)
            1 -> InternalImageProcessor.b(b as InternalImageProcessor, c as ImageProcessor.Request, d as k_2<*>)
            2 -> SurfaceProcessorNode.a(b as SurfaceProcessorNode, c as SurfaceEdge, d as Map.Entry<*, *>)
            3 -> DualSurfaceProcessor.a(b as DualSurfaceProcessor, c as Runnable, d as Runnable)
            4 -> AudioSource.b(b as AudioSource, c as Executor, d as AudioSource.AudioSourceCallback)
            5 -> BufferedAudioStream.e(b as BufferedAudioStream, c as AudioStream.AudioStreamCallback, d as Executor)
            6 -> {
                val viewGroup = b as ViewGroup
                val view = c as View
                val fragment = d as e_2
                // Ends the pending transition on the parent first, then passes the fragment object
                // to the call reached through its c field.
                viewGroup.endViewTransition(view)
                fragment.c.a.c(fragment)
            }
            7 -> {
                val fragmentB = (b as f2_2).c
                val fragmentA = (c as f2_2).c
                val transitionInfo = d as p_2
                val impl = t1_2.a
                if (transitionInfo.o) {
                    fragmentA.enterTransitionCallback
                } else {
                    fragmentB.enterTransitionCallback
                }
            }
            // The event value c stays uncast, so any type, including null, reaches the listener as
            // is.
            8 -> AsyncEventListener.a(b as AsyncEventListener<Any?>, c, d as FirebaseFirestoreException)
            9 -> FirestoreClient.c(b as FirestoreClient, c as BundleReader, d as LoadBundleTask)
            10 -> FirestoreClient.e(b as FirestoreClient, c as List<*>, d as TaskCompletionSource<*>)
            11 -> FirestoreClient.i(b as FirestoreClient, c as String, d as TaskCompletionSource<*>)
            // Argument order differs here: c, read as the Runnable, goes first and b, as a
            // Throwable array, second, matching how the swapping constructor stores them.
            12 -> AsyncQueue.b(c as Runnable, b as Array<Throwable?>, d as Semaphore)
            13 -> AsyncQueue.c(b as Callable<*>, c as Executor, d as TaskCompletionSource<*>)
            14 -> GlStreamInterface.f(b as GlStreamInterface, c as SurfaceTexture?, d as CompletableFuture<*>?)
            // Copies a session list from the future into the controller's manager. manager.b is
            // always replaced, and manager.e and manager.f only when the list is non-empty.
            // manager.d is built only while still null, so an existing value survives later runs.
            15 -> {
                val message = b as w0_2
                val future = c as f0
                val resolver = d as h0_2
                val controller = message.c
                val sessionList = future.f()
                val manager = controller.d
                val session = controller.g
                // Both checks throw NullPointerException before any manager field is written if
                // the controller lacks a session or a manager.
                Objects.requireNonNull(session)
                Objects.requireNonNull(manager)
                manager.b = i0_2.q(sessionList)
                if (!sessionList.isEmpty()) {
                    // Only the first element is kept, cast to h0_2?. resolver is checked for null
                    // only on this path, so with an empty list a null resolver goes through.
                    manager.e = sessionList[0] as h0_2?
                    Objects.requireNonNull(resolver)
                    manager.f = resolver
                }
                if (manager.d as h0_2? == null) {
                    manager.d = r_2.s(session, manager.b as i0_2?, manager.e as h0_2?, manager.a as u0_2?)
                }
                // Runs on every call, whether or not manager.d was just created; session must be a
                // g0_2 here or the cast throws.
                manager.z((session as g0_2).H())
            }
            16 -> FlutterFirebaseAuthUser.F(
                b as GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp,
                c as GeneratedAndroidFirebaseAuth.Result<*>,
                d as Boolean?
            )
            17 -> FlutterFirebaseCorePlugin.n(b as FlutterFirebaseCorePlugin, c as FirebaseApp, d as TaskCompletionSource<*>)
            18 -> FlutterFirebaseFirestorePlugin.H(
                b as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp,
                c as List<*>?,
                d as GeneratedAndroidFirebaseFirestore.Result<*>
            )
            19 -> FlutterFirebaseFirestorePlugin.y(
                b as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp,
                c as GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest,
                d as GeneratedAndroidFirebaseFirestore.Result<*>
            )
            20 -> FlutterFirebaseFirestorePlugin.L(
                b as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp,
                c as String?,
                d as GeneratedAndroidFirebaseFirestore.Result<*>
            )
            21 -> WebViewClientProxyApi.WebViewClientImpl.e(b as WebViewClientProxyApi.WebViewClientImpl, c as WebView, d as WebResourceRequest)
            22 -> WebViewClientProxyApi.WebViewClientImpl.s(b as WebViewClientProxyApi.WebViewClientImpl, c as WebView, d as ClientCertRequest)
            23 -> NdkScopeObserver.h(b as NdkScopeObserver, c as ByteArray?, d as String?)
            24 -> PixelCopyStrategy.a(b as PixelCopyStrategy, c as View, d as List<*>)
            // As with kind 12, the Runnable comes from c and is passed before the options taken
            // from b.
            25 -> ExecutorsKt.a(c as Runnable, b as SentryOptions, d as String)
            26 -> PersistableLinkedList.b(b as PersistableLinkedList, c as ReplayRecording, d as ReplayCache)
            27 -> PersistingScopeObserver.b(b as PersistingScopeObserver, c as SpanContext, d as IScope)
            // Scans an image file for barcodes and reports to cb by posting onto the scanner's
            // main handler.
            28 -> {
                val path = b as String
                val scannerObj = c as InternalBarCodeScanner
                val handler: Handler = scannerObj.mainHandler
                val cb = d as d_2
                try {
                    val imageFile = File(path)
                    // A missing file is reported with code 2 and returns here, before any image is
                    // decoded.
                    if (!imageFile.exists()) {
                        handler.post(CallbackRunnable(cb, 2))
                        return
                    }
                    val image = InputImage.fromFilePath(scannerObj.context, Uri.fromFile(imageFile))
                    val task = scannerObj.barcodeScanner.process(image)
                    // Results arrive asynchronously through the success and failure listeners,
                    // which wrap the scanner and cb, so run() returns before scanning finishes.
                    val successCallback = com.pedro.encoder.input.video.c_2(6, scannerObj, cb)
                    task.addOnSuccessListener(x_2(successCallback, 24)).addOnFailureListener(f_2(15, scannerObj, cb))
                } catch (e: Exception) {
                    // Any exception thrown while building the image or starting the task, such as
                    // the IOException InputImage.fromFilePath raises for an unreadable file, is
                    // reported with code 0 instead of propagating.
                    handler.post(CallbackRunnable(cb, 0))
                }
            }
            else -> {
                // Releases an audio track; the finally block then notifies and counts down even if
                // flush or release threw.
                val audioTrack = b as AudioTrack
                val handler = c as Handler
                val callback = d as n_2
                try {
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // A handler whose looper thread has died would not run the post, so the
                    // callback is skipped in that case.
                    if (handler.looper.thread.isAlive) {
                        handler.post(j3.d_2(callback, 1))
                    }
                    // v_2.r is decremented under the v_2.p lock, so concurrent releases each take
                    // exactly one step. When a decrement reaches zero, for example from 1, the
                    // executor in v_2.q is shut down and the field cleared.
                    synchronized(v_2.p) {
                        val count = v_2.r - 1
                        v_2.r = count
                        if (count == 0) {
                            val executor = v_2.q
                            executor.shutdown()
                            v_2.q = null
                        }
                    }
                }
            }
        }
    }
}
