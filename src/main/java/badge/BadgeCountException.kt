package badge

/** What ShortcutBadger throws when no launcher takes the badge count, under the name its callers use. */
typealias BadgeCountException = me.leolin.shortcutbadger.ShortcutBadgeException
