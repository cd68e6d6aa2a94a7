/*
 * A Runnable bound to a MainActivity that does one of two things by kind. Kind 0 sets the decor
 * view's system gesture exclusion rects from a List<Rect> payload. Any other kind asks the
 * launcher to pin a shortcut described by a Map payload. The pin path swallows every Exception, so
 * a bad payload or an unsupported launcher ends silently.
 */
package app.media3

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Rect
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import com.dorbevex.im.im_app.MainActivity
import com.umiteam.app.R
import java.net.URL
import org.json.JSONObject

class ShortcutPinTask(
    val activity: MainActivity,
    val payload: Any?,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                activity.window.decorView
                    .systemGestureExclusionRects = payload as List<Rect>
            }
            else -> pinShortcut(activity, payload)
        }
    }

    private fun pinShortcut(context: Context, payload: Any?) {
        try {
            // No ShortcutManager service (it is null) fails below and is swallowed like any error.
            val shortcutManager =
                context.getSystemService(ShortcutManager::class.java)!!

            if (!shortcutManager.isRequestPinShortcutSupported) {
                return
            }

            val values = payload as Map<*, *>

            // A missing or non-String appId, appName or appIcon fails the cast and aborts the pin.
            val appId = values["appId"] as String
            val appName = values["appName"] as String
            val appIcon = values["appIcon"] as String

            val icon = loadIcon(context, appIcon)

            val data = JSONObject()

            // Every entry with a non-null key and value is copied, keyed by its toString. The
            // opened activity therefore receives the whole map as a JSON string in the shortcut
            // extra.
            for ((rawKey, rawValue) in values) {
                if (rawKey != null && rawValue != null) {
                    data.put(rawKey.toString(), rawValue)
                }
            }

            val intent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putExtra("shortcut", data.toString())
            }

            val shortcutInfo = ShortcutInfo.Builder(context, appId)
                .setShortLabel(appName)
                .setIcon(icon)
                .setIntent(intent)
                .build()

            // Passing null means no callback is sent when the user confirms the pin.
            shortcutManager.requestPinShortcut(shortcutInfo, null)
        } catch (ignored: Exception) {
        }
    }

    // Falls back to the launcher icon when the remote icon cannot be loaded.
    private fun loadIcon(context: Context, appIcon: String): Icon {
        // The icon is fetched from the URL on whatever thread runs this task. A blank string, a
        // network error or an undecodable image falls back to the launcher icon.
        if (appIcon.isNotBlank()) {
            try {
                val url = URL(appIcon)

                url.openStream().use {
                    val bitmap = BitmapFactory.decodeStream(it)

                    if (bitmap != null) {
                        return Icon.createWithBitmap(bitmap)
                    }
                }
            } catch (ignored: Exception) {
            }
        }

        return Icon.createWithResource(
            context,
            R.mipmap.ic_launcher
        )
    }
}
