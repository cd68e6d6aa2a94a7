package app.dispatch

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import androidx.camera.video.internal.audio.AudioSource
import app.codec.DisplayInfoNetworkType
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.CreateCredentialException
import androidx.fragment.app.FragmentActivity
import app.codec.DispatchHolder
import app.codec.SystemBroadcastReceiver
import com.antonkarpenko.ffmpegkit.FFmpegKitFlutterMethodResultHandler
import com.geetest.captcha.views.`a_2$b_2$a`
import com.geetest.captcha.x_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.core.ActivityScope
import com.google.firebase.firestore.core.FirestoreClient
import com.pedro.library.util.Filter
import com.pedro.library.view.GlStreamInterface
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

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
      0 -> (target as CredentialManagerCallback<Any?, CreateCredentialException>).onError(argument as CreateCredentialException)
      1 -> (target as CredentialManagerCallback<Any?, Any>).onResult(argument)
      // androidx.credentials' controller delivers this result to its own (private) callback.
      2 -> Unit
      // Threads.a receives both the handler and the latch, so a caller waiting on the latch
      // depends on that call.
      3 -> { val handler = target as Runnable; val latch = argument as CountDownLatch; handler.run(); latch.countDown() }
      // CameraX's DualSurfaceProcessor handles its surface requests and outputs itself (private lambdas).
      4, 5 -> Unit
      // CameraX's AudioSource runs its buffer-provider and callback steps itself (private lambdas).
      6, 8, 9 -> Unit
      7 -> (target as AudioSource.AudioSourceCallback).onError(argument as Throwable)
      10 -> (target as CredentialManagerCallback<Any?, Any>).onResult(argument)
      // media3's AudioManagerCompat fetches the AudioManager and opens its condition itself (private state).
      11 -> Unit
      12 -> FFmpegKitFlutterMethodResultHandler.d(target as EventChannel.EventSink, argument)
      13 -> { val captcha = target as com.geetest.captcha.e_2; val gTCapErrorResCallback = argument as com.geetest.captcha.l; com.geetest.captcha.e_2.a(captcha, gTCapErrorResCallback) }
      14 -> { val view = target as com.geetest.captcha.views.a_2.b_2; val str = argument as kotlin.String; `a_2$b_2$a`.a(view, str) }
      15 -> { val captcha = target as x_2; val str = argument as kotlin.String; x_2.a(captcha, str) }
      16 -> { val activity = target as FragmentActivity; val runnable = argument as Runnable; ActivityScope.a(activity, runnable) }
      17 -> { val activity = target as Activity; val runnable = argument as Runnable; ActivityScope.b(activity, runnable) }
      18 -> { val client = target as FirestoreClient; val tcs = argument as TaskCompletionSource<kotlin.Any?>; FirestoreClient.s(client, tcs) }
      19 -> { val client = target as FirestoreClient; val user = argument as User; FirestoreClient.u(client, user) }
      // FirestoreClient.q takes the list first and the client second, the reverse of target and
      // argument here.
      20 -> { val secondArg = target as FirestoreClient; val items = argument as List<*>; FirestoreClient.q(items, secondArg) }
      21 -> { val glInterface = target as GlStreamInterface; val filter = argument as Filter; GlStreamInterface.b(glInterface, filter) }
      22 -> { val glInterface = target as GlStreamInterface; val countDownLatch = argument as CountDownLatch; GlStreamInterface.a(glInterface, countDownLatch) }
      23 -> { @Suppress("UNCHECKED_CAST") val continuation = target as kotlinx.coroutines.CancellableContinuation<Unit>; val task = argument as kotlinx.coroutines.CoroutineDispatcher; with(continuation) { task.resumeUndispatched(Unit) } }
      // media3 applies this state update and notifies on its own handler itself (private state holder).
      24 -> Unit
      // Here argument is the Context and target the network type watcher. Each run registers a new
      // receiver for connectivity broadcasts.
      25 -> { val dispatchCallback = argument as Context; val dispatchReceiver = target as DispatchHolder; val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION); dispatchCallback.registerReceiver(SystemBroadcastReceiver(dispatchReceiver, 0), intentFilter) }
      26 -> {
        val callback = target as SystemBroadcastReceiver
        val context = argument as Context
        val observer = callback.target as DispatchHolder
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
        // On API 31 and above, a code of 5 goes to DisplayInfoNetworkType.report instead of straight to the observer.
        if (Build.VERSION.SDK_INT >= 31 && type == 5) {
          DisplayInfoNetworkType.report(context, observer)
        } else {
          observer.d(type)
        }
      }
      // media3's WakeLockManager acquires and releases its wake lock on its own thread itself (private state).
      27, 28 -> Unit
      // media3's video renderer event dispatcher reports the size change to its listener itself (private lambda).
      else -> Unit
    }
  }
}
