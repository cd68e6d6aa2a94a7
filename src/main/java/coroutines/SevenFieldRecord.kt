package coroutines

/** Stand-in: a child's handle to its parent job (kotlinx.coroutines' ChildHandleNode), for k_2 kind 1. */
class SevenFieldRecord(@JvmField val parent: DisposableBuffer?)
