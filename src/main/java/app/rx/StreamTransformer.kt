package app.rx

/** Turns a stream into another source, e.g. one delivered on another scheduler. */
interface StreamTransformer {
    fun scheduleOn(mainScheduler: Stream): StreamSource
}
