/*
 * Wraps a one-argument function as a LiveData Observer. kind chooses whether the function is cast
 * to DispatchLambda or CameraStateListener when invoked.
 */
package app.call.ui

import androidx.lifecycle.Observer
import app.dispatch.DispatchLambda
import camera.CameraStateListener
import kotlin.jvm.internal.FunctionAdapter

/** 把 Kotlin 函式包成 androidx `Observer` 的轉接器；[kind] 決定委派函式的型別。 */
class LiveDataObserverAdapter(
    val kind: Int,
    val function: Function1<*, *>,
) : Observer<Any?>, FunctionAdapter {
    /**
     * Exposing the delegate lets equals on other adapters compare the wrapped functions.
     */
    override fun getFunctionDelegate(): Function<*> =
        when (kind) {
            0 -> function as DispatchLambda
            else -> function as CameraStateListener
        }

    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (function as DispatchLambda).invoke(value)
            else -> (function as CameraStateListener).invoke(value)
        }
    }

    /**
     * Both branches compare the wrapped function with the other adapter's delegate and ignore
     * kind. So two adapters around equal functions are equal, which lets LiveData.removeObserver
     * find them.
     */
    override fun equals(other: Any?): Boolean {
        return when (kind) {
            0 -> other is Observer<*> && other is FunctionAdapter &&
                function.equals(other.getFunctionDelegate())
            else -> other is Observer<*> && other is FunctionAdapter &&
                function.equals(other.getFunctionDelegate())
        }
    }

    override fun hashCode(): Int {
        return when (kind) {
            0 -> function.hashCode()
            else -> function.hashCode()
        }
    }
}
