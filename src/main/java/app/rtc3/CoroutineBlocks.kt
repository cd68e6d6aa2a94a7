package app.rtc3

import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine body written as a Java suspend lambda (a `Function2` of scope and continuation, as
 * [WhipCoroutine]) in the form `launch` takes.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Function2<Any?, Any?, Any?>.asBlock(): suspend CoroutineScope.() -> T =
    this as suspend CoroutineScope.() -> T
