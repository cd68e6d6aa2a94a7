package qoe

import handle.SessionHandle

/**
 * Holds the QoE session, the window summary, and one stats map per peer.
 */
data class SamplePlan(val session: SessionHandle, val fields: Map<String, Any?>, val peerFields: List<Map<String, Any?>>)
