/*
 * Bundles several two-argument operations chosen by kind, each casting its untyped arguments and
 * returning a result or Unit. Many kinds are fold steps that take an accumulator and one fl.f_2
 * element. Others compare MediaFrame pairs, toggle an audio track or wait on a latch. Arguments of
 * the wrong type for a kind throw ClassCastException.
 */
package app.dispatch

import android.os.CancellationSignal
import app.core2.d2_2
import com.pedro.common.StreamBlockingQueue
import com.pedro.common.frame.MediaFrame
import hm.w_2
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack

/**
 * Two-argument function whose behaviour is selected by [kind].
 */
class SwitchFunction(
  val kind: Int,
) : (Any?, Any?) -> Any? {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?): Any? {
    when (kind) {
      // Kinds 0, 15, 17 and the final branch behave the same: the callback runs unless
      // t1.g_2.a(signal) is true, and Unit is always returned.
      0 -> { val signal = p1 as CancellationSignal?; val callback = p2 as () -> Unit; if (!t1.g_2.a(signal)) {
        callback.invoke()
      }; return Unit }
      // Returns the accumulator unchanged, so a fold with this kind yields its initial Boolean.
      1 -> { val result = p1 as Boolean; val element = p2 as fl.f_2; return result }
      2 -> { val acc = p1 as fl.h_2; val element = p2 as fl.f_2; return acc.plus(element) }
      3 -> { val acc = p1 as fl.h_2; val element = p2 as fl.f_2; return acc.plus(element) }
      4 -> { val v1 = p1 as MediaFrame; val v2 = p2 as MediaFrame; return StreamBlockingQueue.f(v1, v2) }
      5 -> { val v1 = p1 as MediaFrame; val v2 = p2 as MediaFrame; return StreamBlockingQueue.b(v1, v2) }
      6 -> { val v1 = p1 as MediaFrame; val v2 = p2 as MediaFrame; return StreamBlockingQueue.c(v1, v2) }
      // Joins elements with commas; while acc is empty the element is taken alone, so elements A
      // then B give "A, B".
      7 -> { val acc = p1 as String; val element = p2 as fl.f_2; return if (acc.isEmpty()) element.toString() else acc + ", " + element }
      // Drops element's key from context, then rebuilds the result with any fl.d_2.a entry placed
      // outermost. If nothing remains, the element alone is returned. Without that entry the
      // result is fl.b_2(element, rest). With it, the entry wraps the element and whatever else
      // remains.
      8 -> { val context = p1 as fl.h_2; val element = p2 as fl.f_2; var folded = context; val minusKey = context.minusKey(element.key); if (minusKey == fl.i_2.a) { folded = element } else { val interceptor = minusKey.get(fl.d_2.a); if (interceptor == null) { folded = fl.b_2(element, minusKey) } else { val left = minusKey.minusKey(fl.d_2.a); if (left == fl.i_2.a) { folded = fl.b_2(interceptor, element) } else { folded = fl.b_2(interceptor, fl.b_2(element, left)) } } }; return folded }
      9 -> { val count = p1 as Int; val element = p2 as fl.f_2; return count + 1 }
      // Only d2_2 elements change the value: a missing or non-Int count is treated as 1 and
      // becomes 2, a count of 0 returns the element itself, and other counts are incremented. Any
      // other element passes p1 through.
      10 -> { val element = p2 as fl.f_2; if (element is d2_2<*>) { val count = p1 as? Int ?: 1; return if (count == 0) element else count + 1 }; return p1 }
      // Keeps the first d2_2 seen, because once p1 is non-null later elements are ignored.
      11 -> { val first = p1 as d2_2<*>?; val element = p2 as fl.f_2; return first ?: (element as? d2_2<*>) }
      12 -> { val previous = p1 as w_2; val element = p2 as fl.f_2; return previous }
      13 -> { val mediaStreamTrack: MediaStreamTrack = p1 as AudioTrack; val enabled = p2 as Boolean; mediaStreamTrack.setEnabled(enabled); return Unit }
      14 -> { val signal = p1 as CancellationSignal?; val callback = p2 as () -> Unit; n7.g_2.c(signal, callback); return Unit }
      15 -> { val signal = p1 as CancellationSignal?; val callback = p2 as () -> Unit; if (!t1.g_2.a(signal)) {
        callback.invoke()
      }; return Unit }
      // Returns true if the latch reached zero within timeoutMs milliseconds, or false if the wait
      // timed out.
      16 -> { val latch = p1 as CountDownLatch; val timeoutMs = p2 as Long; return latch.await(timeoutMs, TimeUnit.MILLISECONDS) }
      17 -> { val signal = p1 as CancellationSignal?; val callback = p2 as () -> Unit; if (!t1.g_2.a(signal)) {
        callback.invoke()
      }; return Unit }
      else -> { val signal = p1 as CancellationSignal?; val callback = p2 as () -> Unit; if (!t1.g_2.a(signal)) {
        callback.invoke()
      }; return Unit }
    }
  }
}
