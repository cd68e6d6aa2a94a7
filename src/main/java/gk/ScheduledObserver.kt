package gk

import emitter.Emitter
import io.reactivex.Scheduler

/**
 * Stand-in: the state of RxJava's ObservableDelay observer that its posted onNext and onError
 * tasks read (package-private in the library): where the delayed events go, and the worker that
 * runs them.
 */
class ScheduledObserver(@JvmField val downstream: Emitter, @JvmField val worker: Scheduler.Worker)
