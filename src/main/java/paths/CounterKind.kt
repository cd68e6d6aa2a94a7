package paths

import android.content.Context
import android.os.Environment

/**
 * Path arithmetic of the storage helpers (storage/StorageDocumentUtils.kt): the volume a path
 * lies on, its parent, its last name, and the folder a given number of levels below the volume.
 */
object CounterKind {
    /**
     * The storage volume [path] lies on: the primary shared storage ("/storage/emulated/0") or
     * "/storage/<volume id>" for another volume.
     */
    @JvmStatic
    fun rootPrefix(context: Context, path: String): String {
        val primary = Environment.getExternalStorageDirectory().absolutePath
        return if (path.startsWith(primary)) primary
        else "/storage/" + path.substringAfter("/storage/", "").substringBefore('/')
    }

    /**
     * The folder [level] + 1 names below the volume of [path]: for "/storage/ABCD-1234/Download/a/b"
     * level 1 gives "/storage/ABCD-1234/Download/a".
     */
    @JvmStatic
    fun ancestorPath(path: String, context: Context, level: Int): String {
        val root = rootPrefix(context, path)
        val names = path.removePrefix(root).split("/").filter { it.isNotEmpty() }
        return (listOf(root) + names.take(level + 1)).joinToString("/")
    }

    /** [path] without its last name ("/a/b/c" gives "/a/b"). */
    @JvmStatic
    fun parentPath(path: String): String = path.trimEnd('/').substringBeforeLast('/')

    /** The last name of [path] ("/a/b/c" gives "c"). */
    @JvmStatic
    fun displayName(path: String): String = path.trimEnd('/').substringAfterLast('/')
}
