package unnamed

/**
 * Merged no-argument function, one branch per [kind]: 14 is ClientDefaults' options factory, 15 and
 * 16 the factories of ExecutorHolder's two timed executors, 17 ExecutorHolder2's lazy value.
 * (Kinds 24, 28 and 29, the Pigeon codecs, are now lambdas at their callers.) No code in the tree
 * calls any of these branches, and nothing shows what they return, so calling one fails loudly
 * instead of returning a made-up value.
 */
class CodecFactory(@JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any? =
        throw UnsupportedOperationException("CodecFactory kind $kind: body not recovered")
}
