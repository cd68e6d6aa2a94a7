@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.rtc2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * This coroutine body has two variants. Kind 0 passes the channel's a to readFrom, and any other
 * kind passes it to writeInto.
 */
class ChannelReader(
    val owner: CameraStateMessage,
    completion: Continuation<Any?>?,
    val kind: Int,
) : SuspendLambda(
        arity = 2,
        completion,
    ),
    Function2<Any?, Any?, Any?> {
    var label = 0
    var channel: Any? = null

    /**
     * Each call builds a fresh instance, so label starts at 0. p0 becomes the channel the body
     * reads.
     */
    override fun create(
        p0: Any?,
        p1: Continuation<*>,
    ): Continuation<Unit> =
        ChannelReader(
            owner = owner,
            completion = p1 as Continuation<Any?>,
            kind = kind,
        ).also { it.channel = p0 }

    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? = (create(p1, p2 as Continuation<*>) as ChannelReader).invokeSuspend(Unit)

    override fun invokeSuspend(p0: Any?): Any? {
        when (kind) {
            0 -> {
                val channel = channel as io.ktor.utils.io.m0_2
                val state = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        p0.unwrap()
                        val value = channel.a
                        // The channel reference is cleared before suspending, so this frame does
                        // not hold it while waiting.
                        this.channel = null
                        // label is set before the call so that a later resume enters branch 1
                        // instead of repeating the call.
                        label = 1
                        if (owner
                                .readFrom(
                                    from = value,
                                    completion = this,
                                ) === state
                        ) {
                            // COROUTINE_SUSPENDED is passed up, and the result arrives later
                            // through resume with label 1.
                            return state
                        }
                    }
                    1 -> {
                        p0.unwrap()
                    }
                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine",
                    )
                }
            }
            else -> {
                val channel = channel as io.ktor.utils.io.k0_2
                val state = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        p0.unwrap()
                        val value = channel.a
                        this.channel = null
                        label = 1
                        if (owner
                                .writeInto(
                                    value = value,
                                    completion = this,
                                ) === state
                        ) {
                            return state
                        }
                    }
                    1 -> {
                        p0.unwrap()
                    }
                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine",
                    )
                }
            }
        }
        return Unit
    }
}
