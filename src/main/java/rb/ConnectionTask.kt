package rb

/** Stand-in: the task a cloud-messaging connection runs once connected (obfuscated in the library): kind 0 lets an idle connection go. */
class ConnectionTask(private val connection: RequestConnection, private val kind: Int) : Runnable {
    override fun run() {
        synchronized(connection) {
            connection.releaseIfIdle()
        }
    }
}
