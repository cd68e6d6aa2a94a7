/*
 * Reacts to a failed Play services task by sending the credential request on along a path chosen
 * by kind. The first constructor fixes kind at 2 and stores the service and request. The second
 * constructor accepts any kind and stores the given object and controller into first and second.
 * onFailure casts first and second to whatever its branch expects, so a kind paired with the wrong
 * arguments throws ClassCastException. Every branch hands on the stored callback and executor.
 */
package app.dispatch

import app.dispatch.j_2
import app.dispatch.m
import android.os.CancellationSignal
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import com.google.android.gms.tasks.OnFailureListener
import java.util.concurrent.Executor
import n1.v_2

/**
 * [OnFailureListener] whose failure handling is selected by [kind];
 * [first] and [second] hold the request and the object handling it.
 */
class SwitchFailureListener : OnFailureListener {
  val kind: Int
  val first: Any?
  val second: Any?
  val signal: CancellationSignal?
  val executor: Executor
  val callback: n1.l<Any?, o1.g_2>

  constructor(
    manager: CredentialProviderPlayServicesImpl,
    request: n1.a_2,
    signal: CancellationSignal?,
    executor: Executor,
    callback: n1.l<Any?, o1.g_2>,
  ) {
    kind = 2
    first = manager
    second = request
    this.signal = signal
    this.executor = executor
    this.callback = callback
  }

  constructor(
    first: Any?,
    controller: u1.c_2,
    callback: n1.l<Any?, o1.g_2>,
    executor: Executor,
    signal: CancellationSignal?,
    kind: Int,
  ) {
    this.kind = kind
    this.first = first
    second = controller
    this.callback = callback
    this.executor = executor
    this.signal = signal
  }

  override fun onFailure(exception: Exception) {
    when (kind) {
      0 -> {
        val method = first as n1.e_2
        val data = second as m
        val isCredentialRequest = method.f
        // When method.f is false, the request is retried through y1.e_2 built from data.e.
        // Otherwise j_2 wraps the exception and is invoked only if t1.g_2.a(signal) is false.
        if (!isCredentialRequest) {
          exception.toString()
          val context = data.e
          y1.e_2(context).f(method, callback, executor, signal)
        } else {
          val handleFailure = j_2(data, exception, executor, callback)
          if (!t1.g_2.a(signal)) {
            handleFailure.invoke()
          }
        }
      }
      1 -> {
        val request = first as v_2
        val activity = (second as b2.a_2).e
        // The result of t1.g_2.b(request) picks between z1.b_2 and x1.b_2, both built from the
        // activity held in second.
        val isGetPasswordOption = t1.g_2.b(request)
        if (isGetPasswordOption) {
          z1.b_2(activity).h(request, signal, executor, callback)
        } else {
          x1.b_2(activity).g(request, signal, executor, callback)
        }
      }
      else -> {
        // Kind 2, which the first constructor sets, forwards the exception together with all
        // stored state to the service's static handler.
        val service = first as CredentialProviderPlayServicesImpl
        val request = second as n1.a_2
        CredentialProviderPlayServicesImpl.`$r8$lambda$1UTL_i4hwhJk_BYM4Zcx0ZRJ19w`(
          service,
          request,
          signal,
          executor,
          callback,
          exception,
        )
      }
    }
  }
}
