// Stand-in for the state of Firestore's Android connectivity monitor (firebase-firestore is not
// served; see README) that its unregister tasks read.
package zi

import android.content.Context
import android.net.ConnectivityManager

/** Watches connectivity through a network callback (API 24+) or a broadcast receiver. */
class NetworkMonitor(@JvmField val context: Context) {
    @JvmField
    val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
