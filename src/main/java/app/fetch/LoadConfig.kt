package app.fetch

/** The settings a MediaFactory is made with (app.media4.MediaFactory ignores them). */
class LoadConfig
