/*
 * Answers calls made on a dynamic proxy. accept with one argument passes it, cast to type, to
 * callback. equals compares by identity with the proxy, while hashCode and toString come from
 * callback. Any other method throws UnsupportedOperationException.
 */
package windowlayout

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.reflect.KClass
import kotlin.reflect.cast

/**
 * Handler of a reflective java.util.function.Consumer proxy: accept(value) hands the value, cast to
 * [type], to [callback]; equals, hashCode and toString answer for the proxy itself.
 */
class ConsumerHandler(private val type: KClass<*>, private val callback: (Any) -> Unit) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val argCount = args?.size ?: 0
        return when {
            method.name == "accept" && argCount == 1 -> {
                // KClass.cast throws on null or on a value of another type, so such an argument
                // never reaches callback.
                callback(type.cast(args!![0]))
                Unit
            }
            // Checking the return type and argument count keeps an overload with the same name
            // from matching.
            method.name == "equals" && method.returnType == Boolean::class.javaPrimitiveType && argCount == 1 ->
                proxy === args!![0]
            method.name == "hashCode" && method.returnType == Int::class.javaPrimitiveType && argCount == 0 ->
                callback.hashCode()
            method.name == "toString" && method.returnType == String::class.java && argCount == 0 ->
                callback.toString()
            else -> throw UnsupportedOperationException("Unexpected method call object:$proxy, method: $method, args: ${args?.contentToString()}")
        }
    }
}
