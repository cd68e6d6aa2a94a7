/*
 * A no-argument function that, on each call, builds a new MethodChannelHolder when factoryKind is
 * 0 and otherwise returns a fresh random UUID string.
 */
package app.media3

import app.channel.MethodChannelHolder
import java.util.UUID
import kotlin.jvm.internal.Lambda

public class LazyValueFactory(arity: Int, val factoryKind: Int) : Lambda<Any>(arity),
    () -> Any {
    override fun invoke(): Any = when {
        factoryKind == 0 -> MethodChannelHolder()
        else -> UUID.randomUUID().toString()
    }
    companion object {
        val objectFactory = LazyValueFactory(0, 0)
        @JvmField
        val uuidFactory = LazyValueFactory(0, 1)
    }
}
