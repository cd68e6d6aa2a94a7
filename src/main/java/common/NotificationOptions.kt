package common

/** What the foreground-service notification shows: icon, title, text, whether it is ongoing, and an optional color. */
class NotificationOptions(
    @JvmField val icon: Any?,
    @JvmField val title: Any?,
    @JvmField val text: Any?,
    @JvmField val ongoing: Boolean,
    @JvmField val color: Any?,
)
