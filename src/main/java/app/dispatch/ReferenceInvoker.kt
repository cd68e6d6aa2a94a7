/*
 * Lets one function-reference object stand for several two-argument targets, choosing the target
 * by `kind` on each invoke. URL building and parsing are static calls. Setting a header and
 * recording a QoE drop act on the bound receiver. Arguments arrive untyped and are cast per kind,
 * so a mismatched argument fails at the cast.
 */
package app.dispatch

import credentialsupport.UrlHelper
import java.net.HttpURLConnection
import kotlin.jvm.internal.FunctionReferenceImpl
import qoe.QoeDropReason
import qoe.QoeCounters
import kotlinx.serialization.descriptors.SerialDescriptor

class ReferenceInvoker(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?) -> Any? {
    override fun invoke(p0: Any?, p1: Any?): Any? {
        when (kind) {
            0 -> {return UrlHelper.build(p0 as String, p1 as String)}
            1 -> {return UrlHelper.parse(p0 as String, p1 as String)}
            2 -> {(receiver as HttpURLConnection).setRequestProperty(p0 as String, p1 as String)
                return Unit
            }
            3 -> {
                // The first argument's type is never instantiated, so only null gets past the cast.
                if (p0 == null) {
                    p1 as Function1<*, *>
                    throw NullPointerException()
                }
                throw ClassCastException()
            }
            // The count goes through Number.toInt, so a Long outside Int range wraps; for example,
            // 4294967297 becomes 1.
            4 -> {(receiver as QoeCounters).recordDropped(p0 as QoeDropReason, (p1 as Number).toInt())
                return Unit
            }
            // Yields true only for a required element whose own descriptor is nullable; an
            // optional element or a non-nullable one gives false.
            5 -> {
                val descriptor = p0 as SerialDescriptor
                val index = (p1 as Number).toInt()
                // The receiver is kotlinx.serialization's internal JsonElementMarker, which keeps this flag itself.
                return !descriptor.isElementOptional(index) && descriptor.getElementDescriptor(index).isNullable
            }
            6 -> {return UrlHelper.parse(p0 as String, p1 as String)}
            7 -> {return UrlHelper.build(p0 as String, p1 as String)}
        }
        // A kind outside 0 to 7 falls back to parsing, the same as kinds 1 and 6.
        return UrlHelper.parse(p0 as String, p1 as String)
    }
}
