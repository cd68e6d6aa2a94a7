package app.media

import java.io.File

/** Maps a file to the absolute path of its canonical form. */
val canonicalPathOf: (File) -> CanonicalPath = { CanonicalPath(it.canonicalFile.absolutePath) }
