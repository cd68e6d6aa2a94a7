package app.exec

import java.util.concurrent.Executor

/**
 * Executor that runs each task at once on the calling thread; kind only tags where it is used.
 */
class RequestOptions2(val kind: Int) : Executor {
    override fun execute(command: Runnable) {
        command.run()
    }
}
