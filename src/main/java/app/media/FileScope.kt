package app.media

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean
import preferences.Prefs
import preferences.PrefsSerializer

open class FileScope(val file: File) : ReadScope<Prefs> {
    val closed = AtomicBoolean(false)

    override suspend fun readFile(): Prefs {
        // Reading after close() throws IllegalStateException instead of touching the file.
        check(!closed.get()) { "This scope has already been closed." }
        return try {
            FileInputStream(file).use { stream ->
                PrefsSerializer.readFrom(stream)
            }
        } catch (e: FileNotFoundException) {
            // The file may exist by now even though the first open failed.
            if (file.exists()) {
                FileInputStream(file).use { stream -> PrefsSerializer.readFrom(stream) }
            } else {
                // Only when the file is still missing does this return Prefs(true) instead of an
                // error.
                Prefs(true)
            }
        }
    }

    final override fun close() {
        closed.set(true)
    }
}
