/*
 * Creates the app's four Android notification channels in one call to ensureAll. These are a
 * default channel with a bundled message sound and a short vibration, a silent low-importance
 * channel, a max-importance call channel with a long vibration and no sound, and a min-importance
 * badge channel. buildChannel turns each set of options into a NotificationChannel, and the public
 * id constants let other code post to the matching channel. NotificationChannel exists only from
 * API 26, so ensureAll must run only there.
 */
package com.dorbevex.im.im_app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import com.umiteam.app.R

object NotificationChannelRegistry {
    const val PUSH_NOTIFICATION_DEFAULT = "push_notification_default"
    const val PUSH_NOTIFICATION_SILENT = "push_notification_silent"
    const val PHONECALL_CHANNEL = "phonecall_channel"
    const val BADGE_REFRESH = "BADGE_REFRESH"

    /**
     * Read as wait 300 ms, then vibrate 500 ms.
     */
    private val notifVibration = longArrayOf(300, 500)
    /**
     * Sixteen entries alternate 500 and 1000, read as wait 500 ms, vibrate 1000 ms, pause 500 ms
     * and so on, giving eight one-second buzzes.
     */
    private val callVibration = LongArray(16) { if (it % 2 == 0) 500 else 1000 }

    /**
     * Defaults give high importance and notification usage; a null vibration or sound turns that
     * feature off instead of leaving the system default.
     */
    private fun buildChannel(
        context: Context,
        channelId: String,
        channelName: String,
        importance: Int = NotificationManager.IMPORTANCE_HIGH,
        vibration: LongArray?,
        soundRes: Int?,
        usage: Int = AudioAttributes.USAGE_NOTIFICATION,
        showBadge: Boolean,
    ): NotificationChannel {
        return NotificationChannel(channelId, channelName, importance).apply {
            this.setShowBadge(showBadge)
            if (vibration != null) {
                enableVibration(true)
                vibrationPattern = vibration
            } else {
                enableVibration(false)
            }
            if (soundRes != null) {
                val attr = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(usage)
                    .build()
                setSound(
                    Uri.parse("android.resource://${context.packageName}/$soundRes"),
                    attr
                )
            } else {
                // Passing null clears the default sound that a new channel would otherwise play.
                setSound(null, null)
            }
        }
    }

    /**
     * Android keeps the settings of a channel that already exists, so repeat calls do no harm.
     * Changing sound, vibration or importance here does not reach channels created earlier.
     */
    fun ensureAll(context: Context) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            buildChannel(
                context = context,
                channelId = PUSH_NOTIFICATION_DEFAULT,
                channelName = "Push Notification",
                vibration = notifVibration,
                soundRes = R.raw.msg_coming,
                showBadge = true,
            ),
        )
        manager.createNotificationChannel(
            buildChannel(
                context = context,
                channelId = PUSH_NOTIFICATION_SILENT,
                channelName = "Push Notification (Silent)",
                importance = NotificationManager.IMPORTANCE_LOW,
                vibration = null,
                soundRes = null,
                showBadge = true,
            ),
        )
        manager.createNotificationChannel(
            buildChannel(
                context = context,
                channelId = PHONECALL_CHANNEL,
                channelName = "Phone Call Channel",
                importance = NotificationManager.IMPORTANCE_MAX,
                vibration = callVibration,
                soundRes = null,
                usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                showBadge = false,
            ),
        )
        manager.createNotificationChannel(
            buildChannel(
                context = context,
                channelId = BADGE_REFRESH,
                channelName = "Badge Refresh",
                importance = NotificationManager.IMPORTANCE_MIN,
                vibration = null,
                soundRes = null,
                showBadge = true,
            ),
        )
    }
}
