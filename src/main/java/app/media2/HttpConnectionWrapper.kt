package app.media2

import java.net.HttpURLConnection

/** Holds an open HTTP connection; whoever holds the wrapper releases the connection. */
class HttpConnectionWrapper(@JvmField val connection: HttpURLConnection)
