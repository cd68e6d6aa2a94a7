/*
 * An illegal-state exception for a busy audio capture resource or for concurrent attempts; the
 * constructors only choose the message and optional cause passed to the superclass.
 */
package app.support

class ConcurrentCaptureException : IllegalStateException {
    constructor() : super("Audio capture resource is busy")

    constructor(variant: Int) : super()

    constructor(message: String?) : super(message)

    constructor(message: String?, cause: Throwable?, variant: Int) : super(message, cause)

    constructor(action: String, failure: Throwable?) : super("Concurrent $action attempts", failure)
}
