package qoe

import app.tagged.LongTextLongRecord

/**
 * Holds the session record, its field map, and one invoker map per peer.
 */
data class SamplePlan(val session: LongTextLongRecord, val fields: LinkedHashMap<MultiFieldRecord, *>, val peerFields: List<LinkedHashMap<MultiFieldRecord, FunctionInvoker>>)
