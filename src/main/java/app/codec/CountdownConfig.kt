package app.codec

/** A callback taking one value and returning nothing; InitListener takes this role for media pairs. */
fun interface CountdownConfig {
    fun invoke(value: Any?)
}
