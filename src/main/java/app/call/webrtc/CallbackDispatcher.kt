/*
 * Implements many single-method callback interfaces in one class, picking each action from the
 * kind number and the holder object given at construction. Every callback casts holder, and
 * sometimes its argument, to the type its kind expects, then forwards to a static helper or
 * updates fields of a listener. A kind that matches no listed branch of a callback falls into that
 * callback's else branch. The caller must therefore pair kind and holder to suit the interface it
 * registers the object under, or a cast throws ClassCastException. The object keeps no other
 * state, and kind and holder never change after construction.
 */
package app.call.webrtc

import android.util.Log
import android.view.View
import androidx.camera.core.ImageProxy
import bounds.BoundsHolder
import bounds.BoundsListener
import callback.SuccessHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import app.ui.view.b2_2
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.plugins.googlesignin.GoogleSignInPlugin
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.flutter.SentryFlutterReplayRecorder
import io.sentry.util.HintUtils
import io.sentry.util.TracingUtils
import java.io.IOException
import messages.Invocable
import messages.Invocation
import messages.InvocationException

class CallbackDispatcher : e3.k_2,
    BasicMessageChannel.MessageHandler<Any?>,
    OnCompleteListener<Any?>,
    OnSuccessListener<Any?>,
    ScopeCallback,
    HintUtils.SentryHintFallback,
    Scope.IWithPropagationContext,
    i1.w_2,
    g4.h_2 {

    /**
     * Chooses the branch in each callback, and the same number means different things per
     * callback: 2 routes onMessage to the auth interfaces handler, while 21 reaches only the else
     * branch of invoke.
     */
    val kind: Int
    /**
     * Object the chosen branch acts on; its real type depends on kind and is checked only by the
     * cast when the callback runs.
     */
    val holder: Any?

    constructor(eventTime: j3.a_2, holder: Any?, kind: Int) {
        this.kind = kind
        this.holder = holder
    }

    /**
     * Fixes kind at 21, which invoke handles through its else branch; only holder and that kind
     * are kept.
     */
    constructor(eventTime: j3.a_2, holder: Any?, value: Long) {
        kind = 21
        this.holder = holder
    }

    /**
     * With kind 20 and the data as holder, invoke copies data.a into the listener's w field; only
     * the data argument is kept.
     */
    constructor(eventTime: j3.a_2, loadInfo: y3.z, data: v3.g_2, error: IOException, flag: Boolean) {
        kind = 20
        holder = data
    }

    constructor(holder: Any?, kind: Int) {
        this.kind = kind
        this.holder = holder
    }

    override fun accept(context: PropagationContext) {
        // This entry point ignores kind, so holder must be an IScope whenever the object is used
        // as a propagation context consumer.
        TracingUtils.b(holder as IScope, context)
    }

    override fun c(view: View, insets: b2_2): b2_2 {
        val boundsHolder = holder as BoundsHolder
        val listeners = boundsHolder.listeners
        val impl = insets.a
        // h and i each take the two masks, and x0.c_2.b combines their results into the values
        // stored as insets and insetsIgnoringVisibility.
        val visibleInsets = x0.c_2.b(impl.h(519), impl.h(64))
        val allInsets = x0.c_2.b(impl.i(519), impl.i(64))
        // Only changed insets are passed on, to every listener from the last one down.
        if (visibleInsets != boundsHolder.insets || allInsets != boundsHolder.insetsIgnoringVisibility) {
            boundsHolder.insets = visibleInsets
            boundsHolder.insetsIgnoringVisibility = allInsets
            for (i in listeners.size - 1 downTo 0) {
                val listener = listeners[i] as BoundsListener
                // Each listener receives both values before its update() runs, so update sees a
                // matching pair.
                listener.insets = visibleInsets
                listener.insetsIgnoringVisibility = allInsets
                listener.update()
            }
        }
        // The insets are returned unchanged, so they stay available to other handlers.
        return insets
    }

    override fun d(timeUs: Long): Long {
        val trackInfo = holder as g4.v_2
        // Multiplies before dividing, then passes 0 and j - 1 as bounds to e3.i0_2.k; for example
        // timeUs 500000 with e 48000 gives 24000.
        return e3.i0_2.k(timeUs * trackInfo.e / 1000000L, 0L, trackInfo.j - 1L)
    }

    override fun invoke(o: Any?) {
        // Each branch casts o to the listener type for its kind; 18, 19 and 20 all write into
        // fields of a j3.i_2.
        when (kind) {
            0 -> {
                val metadata = holder as b3.h0_2
                (o as b3.p0_2).onMetadata(metadata)
            }

            18 -> {
                val value = holder as b3.l0_2
                (o as j3.i_2).o = value
            }

            19 -> {
                val counters = holder as i3.d_2
                val listener = o as j3.i_2
                // The counters are added onto the listener's totals, so repeated calls accumulate
                // instead of replacing earlier values.
                listener.y += counters.g
                listener.z += counters.e
            }

            20 -> {
                val data = holder as v3.g_2
                val listener = o as j3.i_2
                listener.w = data.a
            }

            else -> {
                // Other kinds only cast o, which throws ClassCastException unless o is a j3.b_2.
                o as j3.b_2
            }
        }
    }

    override fun onComplete(task: Task<Any?>) {
        // Kinds 4 and 5 pass the task to the Firebase core plugin's result helpers; any other kind
        // closes an ImageProxy holder once the task completes, whether it succeeded or failed.
        when (kind) {
            4 -> FlutterFirebaseCorePlugin.h(
                holder as GeneratedAndroidFirebaseCore.VoidResult,
                task
            )

            5 -> FlutterFirebaseCorePlugin.o(
                holder as GeneratedAndroidFirebaseCore.Result,
                task
            )

            else -> (holder as ImageProxy).close()
        }
    }

    override fun onMessage(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any?>
    ) {
        when (kind) {
            2 -> GeneratedAndroidFirebaseAuth.GenerateInterfaces.a(
                holder as GeneratedAndroidFirebaseAuth.GenerateInterfaces,
                message,
                reply
            )

            3 -> GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi.b(
                holder as GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi,
                message,
                reply
            )

            else -> {
                val api = holder as Invocable
                // On success the reply is a one-element list holding the call's result.
                var v = ArrayList<Any?>()
                try {
                    v.add(0, (api as Invocation).call())
                } catch (e: Throwable) {
                    // A failure discards the partial list and sends three items: code, message and
                    // details for an InvocationException, or for any other Throwable its text,
                    // simple class name, and cause with stack trace.
                    v = ArrayList(3)
                    if (e is InvocationException) {
                        v.add(e.code)
                        v.add(e.message)
                        v.add(e.details)
                    } else {
                        v.add(e.toString())
                        v.add(e.javaClass.simpleName)
                        v.add("Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
                    }
                }
                // Because the catch covers every Throwable, one reply is sent on either path.
                reply.reply(v)
            }
        }
    }

    override fun onSuccess(result: Any?) {
        // Kinds 6 to 8 go to GoogleSignInPlugin.Delegate helpers, 22 to a SuccessHandler, and any
        // other kind to the encoder callback held in holder.
        when (kind) {
            6 -> GoogleSignInPlugin.Delegate.d(holder as io.flutter.plugins.googlesignin.c_2, result)
            7 -> GoogleSignInPlugin.Delegate.f(holder as io.flutter.plugins.googlesignin.c_2, result)
            8 -> GoogleSignInPlugin.Delegate.h(holder as io.flutter.plugins.googlesignin.d_2, result)
            22 -> (holder as SuccessHandler).invoke(result)
            else -> (holder as com.pedro.encoder.input.video.c_2).invoke(result)
        }
    }

    override fun run(scope: IScope) {
        // Kinds 9 to 13 call Sentry static helpers with holder as the first argument; any other
        // kind passes scope and holder to TracingUtils.c, so holder must then be a
        // PropagationContext.
        when (kind) {
            9 -> SentryGestureListener.e(holder as SentryGestureListener, scope)
            10 -> SentryGestureListener.d(holder as Array<ITransaction>, scope)
            11 -> BufferCaptureStrategy.a(holder as BufferCaptureStrategy, scope)
            12 -> SessionCaptureStrategy.b(holder as SessionCaptureStrategy, scope)
            13 -> SentryFlutterReplayRecorder.a(holder as kotlin.jvm.internal.q_2, scope)
            else -> TracingUtils.c(scope, holder as PropagationContext)
        }
    }

    override fun accept(hint: Any?, hintClass: Class<*>) {
        // Kind 14 needs an ILogger holder; any other kind needs a SentryNullableConsumer.
        when (kind) {
            14 -> HintUtils.a(holder as ILogger, hint, hintClass)
            else -> HintUtils.b(holder as HintUtils.SentryNullableConsumer, hint, hintClass)
        }
    }
}
