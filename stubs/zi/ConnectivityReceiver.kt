// Stand-in for Firestore's connectivity broadcast receiver (firebase-firestore is not served; see
// README).
package zi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands each connectivity broadcast to [onChange]. */
class ConnectivityReceiver(private val onChange: (Intent) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onChange(intent)
    }
}
