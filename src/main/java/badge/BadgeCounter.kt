package badge

/** The launcher badge the push path sets: ShortcutBadger, served in the build, under the name its callers use. */
typealias BadgeCounter = me.leolin.shortcutbadger.ShortcutBadger
