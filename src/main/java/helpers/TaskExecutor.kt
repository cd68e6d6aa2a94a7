package helpers

/** The executor that runs each task at once on the calling thread (kind tags where it is used). */
typealias TaskExecutor = app.exec.RequestOptions2
