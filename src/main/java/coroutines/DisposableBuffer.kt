package coroutines

import context.ContextElement

/** Stand-in: a coroutine's job as an element of its context (kotlinx.coroutines' Job), for k_2 kind 1. */
interface DisposableBuffer : ContextElement
