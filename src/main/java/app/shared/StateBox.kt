package app.shared

/** An event as a pair: what happened ([value]) and its detail, such as an error ([extra], may be null). */
class StateBox(@JvmField val value: Any?, @JvmField val extra: Any?)
