package app.files

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream

/**
 * Copies shared content into the app's cache, one folder per share session.
 */
class SessionFileCopier(val context: Context) {

    /** The display name the provider reports for uri, or null when it has none. */
    fun resolveFileName(uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
        }

    /**
     * Writes input to cache/share/<sessionId>/<name>. Only the last path segment of name is used,
     * so a name cannot leave the session folder.
     */
    fun copyStream(input: InputStream, sessionId: String, name: String): File {
        val dir = File(File(context.cacheDir, "share"), sessionId).apply { mkdirs() }
        val safeName = name.substringAfterLast('/').takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "attachment"
        val file = File(dir, safeName)
        file.outputStream().use { input.copyTo(it) }
        return file
    }
}
