package connection

import java.net.HttpURLConnection

/**
 * Holder of an open HTTP connection; DeferredAction kind 9 disconnects it.
 */
abstract class ConnectionHolder {
    abstract val connection: HttpURLConnection
}
