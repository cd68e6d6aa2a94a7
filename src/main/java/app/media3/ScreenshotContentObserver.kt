/*
 * Watches media changes and invokes the holder's callback when the changed row's file path
 * contains "screenshot" in any letter case, firing at most once per 500 ms. The last firing time
 * is kept in the PeerEventHandler and updated only on a match. A failed query is swallowed.
 */
package app.media3

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

class ScreenshotContentObserver(
    val holder: PeerEventHandler,
    handler: Handler
) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        if (uri != null) {
            val now = System.currentTimeMillis()
            // For example, lastTime 1000 and now 1400 give 400, which is under 500, so the change
            // is dropped before any query.
            if (now - holder.lastTime < 500) {
                return
            }
            try {
                val projection = arrayOf("_data")
                val cursor = holder.resolver.query(uri, projection, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val path = it.getString(0)
                        if (path != null && path.lowercase().contains("screenshot")) {
                            holder.lastTime = now
                            holder.callback.invoke()
                        }
                    }
                }
            } catch (e: Exception) {
                return
            }
        }
    }
}
