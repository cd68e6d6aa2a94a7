package flow

import context.ContextElement

/** Stand-in: a flow collector's context by key (kotlinx.coroutines' SafeCollector.collectContext), for k_2 kind 1. */
class CountdownConfig(@JvmField val collectContext: Map<Any, ContextElement>)
