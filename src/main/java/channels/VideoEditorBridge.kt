package channels

/** The video editor's shared state and threads (app/video_editor), under the name MainActivity's clean-up uses. */
typealias VideoEditorBridge = app.media3.MediaResources
