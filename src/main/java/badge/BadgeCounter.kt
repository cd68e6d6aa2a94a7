package badge

import android.content.Context
import android.content.Intent

/** Sets the unread count on the launcher icon through the launcher badge broadcast. */
object BadgeCounter {
    private const val ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE"

    /** Throws [BadgeCountException] when there is no launcher activity or no launcher takes the broadcast. */
    @JvmStatic
    @Throws(BadgeCountException::class)
    fun applyCountOrThrow(context: Context, badgeCount: Int) {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val component = launchIntent?.component
            ?: throw BadgeCountException("No launcher activity for ${context.packageName}")
        val intent = Intent(ACTION_BADGE_COUNT_UPDATE)
            // Negative counts are sent as 0, which clears the badge.
            .putExtra("badge_count", badgeCount.coerceAtLeast(0))
            .putExtra("badge_count_package_name", component.packageName)
            .putExtra("badge_count_class_name", component.className)
        if (context.packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw BadgeCountException("No launcher handles $ACTION_BADGE_COUNT_UPDATE")
        }
        context.sendBroadcast(intent)
    }
}
