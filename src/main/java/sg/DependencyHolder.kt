package sg

/** Provides one fixed instance. */
class DependencyHolder(@JvmField val value: Any?)
