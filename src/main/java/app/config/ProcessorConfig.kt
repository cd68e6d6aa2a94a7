package app.config

/** Processor configuration, filled from a client component's module and root. */
class ProcessorConfig {
    @JvmField
    var module: Any? = null
    @JvmField
    var root: Any? = null
}
