package app.rtc3

/** A main-thread task that carries a name for logs; running it runs task. */
class NamedTask(val name: String, private val task: () -> Any?) : () -> Any? {
    override fun invoke(): Any? = task.invoke()

    override fun toString(): String = name
}
