package app.dispatch

import app.dispatch.m
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.PowerManager
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.BufferProvider
import androidx.camera.video.internal.audio.AudioSource
import androidx.fragment.app.p0_2
import app.support.i1_2
import app.core2.n_2
import com.antonkarpenko.ffmpegkit.FFmpegKitFlutterMethodResultHandler
import com.geetest.captcha.views.`a_2$b_2$a`
import com.geetest.captcha.x_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.core.ActivityScope
import com.google.firebase.firestore.core.FirestoreClient
import com.pedro.library.util.Filter
import com.pedro.library.view.GlStreamInterface
import app.codec.f0
import app.codec.l0_2
import app.codec.p_2
import app.codec.r_2
import app.codec.s_2
import app.call.webrtc.t_2
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import n1.h0_2

/**
 * [Runnable] that performs one of several small tasks, selected by [kind],
 * on [target] and [argument].
 */
class SwitchRunnable(
  val kind: Int,
  val target: Any?,
  val argument: Any?,
) : Runnable {
  @Suppress("UNCHECKED_CAST")
  override fun run() {
    // kind picks the branch and fixes the runtime types of target and argument. A mismatch throws
    // ClassCastException, and any kind not listed here falls to the final branch.
    when (kind) {
      0 -> (target as n1.l<Any?, o1.g_2>).onError(argument as o1.g_2)
      1 -> (target as n1.l<Any?, *>).onResult(argument as n1.f_2)
      2 -> { val controller = target as m; val response = argument as n1.c_2; controller.f.onResult(response) }
      // Threads.a receives both the handler and the latch, so a caller waiting on the latch
      // depends on that call.
      3 -> { val handler = target as Runnable; val latch = argument as CountDownLatch; Threads.a(handler, latch) }
      4 -> { val processor = target as DualSurfaceProcessor; val surfaceRequest = argument as SurfaceRequest; DualSurfaceProcessor.g(processor, surfaceRequest) }
      5 -> { val processor = target as DualSurfaceProcessor; val surfaceOutput = argument as SurfaceOutput; DualSurfaceProcessor.f(processor, surfaceOutput) }
      6 -> { val audioSource = target as AudioSource; val bufferProvider = argument as BufferProvider<kotlin.Any>; AudioSource.d(audioSource, bufferProvider) }
      7 -> AudioSource.c(target as AudioSource.AudioSourceCallback, argument as Throwable)
      8 -> { val audioSource = target as AudioSource; val realBufferSupplier = argument as androidx.concurrent.futures.k_2<kotlin.Any?>; AudioSource.f(audioSource, realBufferSupplier) }
      9 -> { val audioSource = target as AudioSource; val sourceCallback = argument as AudioSource.AudioSourceCallback; AudioSource.i(audioSource, sourceCallback) }
      10 -> (target as n1.l<Any?, *>).onResult(argument as h0_2)
      11 -> {
        val context = target as Context
        val condition = argument as e3.f_2
        // The AudioManager goes into the shared field before condition.c(), so whatever
        // condition.c() releases finds the field set. It is null when the service is unavailable.
        c3.g_2.a = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        condition.c()
      }
      12 -> FFmpegKitFlutterMethodResultHandler.d(target as EventChannel.EventSink, argument)
      13 -> { val captcha = target as com.geetest.captcha.e_2; val gTCapErrorResCallback = argument as com.geetest.captcha.l; com.geetest.captcha.e_2.a(captcha, gTCapErrorResCallback) }
      14 -> { val view = target as com.geetest.captcha.views.a_2.b_2; val str = argument as kotlin.String; `a_2$b_2$a`.a(view, str) }
      15 -> { val captcha = target as x_2; val str = argument as kotlin.String; x_2.a(captcha, str) }
      16 -> { val activity = target as p0_2; val runnable = argument as Runnable; ActivityScope.a(activity, runnable) }
      17 -> { val activity = target as Activity; val runnable = argument as Runnable; ActivityScope.b(activity, runnable) }
      18 -> { val client = target as FirestoreClient; val tcs = argument as TaskCompletionSource<kotlin.Any?>; FirestoreClient.s(client, tcs) }
      19 -> { val client = target as FirestoreClient; val user = argument as User; FirestoreClient.u(client, user) }
      // FirestoreClient.q takes the list first and the client second, the reverse of target and
      // argument here.
      20 -> { val secondArg = target as FirestoreClient; val items = argument as List<*>; FirestoreClient.q(items, secondArg) }
      21 -> { val glInterface = target as GlStreamInterface; val filter = argument as Filter; GlStreamInterface.b(glInterface, filter) }
      22 -> { val glInterface = target as GlStreamInterface; val countDownLatch = argument as CountDownLatch; GlStreamInterface.a(glInterface, countDownLatch) }
      23 -> { val continuation = target as n_2; val task = argument as dm.d_2; continuation.C(task) }
      24 -> {
        val stateHandler = target as e3.c_2
        val update = argument as t_2<Any?, Any?>
        // The new state is stored before the notifier is built, so e3.b_2 captures the state this
        // update produced.
        val state = update.apply_2(stateHandler.f)
        stateHandler.f = state
        val notify = e3.b_2(stateHandler, state, 1)
        val handler = stateHandler.c as f0
        // Only post while the handler's thread is still running.
        if (handler.a.looper.thread.isAlive) {
          handler.c(notify)
        }
      }
      // Here argument is the Context and target the s_2. Each run registers a new r_2 receiver for
      // connectivity broadcasts.
      25 -> { val dispatchCallback = argument as Context; val dispatchReceiver = target as s_2; val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION); dispatchCallback.registerReceiver(r_2(dispatchReceiver, 0), intentFilter) }
      26 -> {
        val callback = target as r_2
        val context = argument as Context
        val observer = callback.b as s_2
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        // Network type code reported to the observer; stays 0 when it cannot be determined.
        var type = 0
        run {
          if (cm != null) {
            // A SecurityException leaves the code at 0 and exits only the run block, so the
            // observer is still notified.
            val activeNetwork: NetworkInfo? = try {
              cm.activeNetworkInfo
            } catch (e: SecurityException) {
              return@run
            }
            // 1 means a ConnectivityManager exists but no network is connected. It is overwritten
            // only when the active network reports connected.
            type = 1
            if (activeNetwork != null && activeNetwork.isConnected) {
              when (activeNetwork.type) {
                // Only network types 0, 4 and 5 consult the subtype. For example, type 0 with
                // subtype 13 gives 5, and an unlisted subtype gives 6.
                0, 4, 5 -> type = when (activeNetwork.subtype) {
                  1, 2 -> 3
                  3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                  13 -> 5
                  18 -> 2
                  20 -> 9
                  else -> 6
                }
                1 -> type = 2
                6 -> type = 5
                9 -> type = 7
                else -> type = 8
              }
            }
          }
        }
        // On API 31 and above, a code of 5 goes to p_2.a instead of straight to the observer.
        if (Build.VERSION.SDK_INT >= 31 && type == 5) {
          p_2.a(context, observer)
        } else {
          observer.d(type)
        }
      }
      // The wake lock is handled on its own thread, and only while the flag is set when this runs.
      27 -> { val audioManager = target as l0_2; val releaseWakeLock = argument as AtomicBoolean; val value = audioManager.a; if (releaseWakeLock.get()) Thread(SwitchRunnable(28, value, releaseWakeLock), "ExoPlayer:WakeLockManager").start() }
      // The flag is read again under the holder's lock, because it may have been cleared after the
      // thread was started. The release is skipped when no wake lock is held.
      28 -> { val wakeLockHolder = target as a3.b_2; val atomicBoolean = argument as AtomicBoolean; synchronized(wakeLockHolder) { if (atomicBoolean.get()) (wakeLockHolder.c as PowerManager.WakeLock?)?.release() } }
      else -> { val playerMessage = target as a3.b_2; val message = argument as i1_2; (playerMessage.c as e4.d_2).h.onVideoSizeChanged(message) }
    }
  }
}
