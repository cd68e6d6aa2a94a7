package observable

import reactive.OnSubscribeSource
import tasks.Task2

/** The task a task factory returns: the source that queues the request for each subscriber, and its kind. */
class TaskObservable(@JvmField val source: OnSubscribeSource, @JvmField val kind: Int) : Task2
