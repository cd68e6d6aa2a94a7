package channels

/** The "im/shortcut" handler (NativeMethodHandler kind 9), under the name MainActivity uses for its command method. */
typealias ShortcutHandler = app.media3.NativeMethodHandler
