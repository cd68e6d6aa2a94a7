package scope

import coroutines.DisposableBuffer
import coroutines.DoubleLongRecord
import coroutines.JobKey

/** Stand-in: a scope coroutine (kotlinx.coroutines' ScopeCoroutine), a job under its parent's, for k_2 kind 1. */
open class PhaseKind : DoubleLongRecord(), DisposableBuffer {
    override val key: Any
        get() = JobKey.INSTANCE
}
