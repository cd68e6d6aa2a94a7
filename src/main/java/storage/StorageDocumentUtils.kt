/*
 * Maps external-storage paths to Storage Access Framework tree and document ids, and uses them to
 * check for or create folders. needsSafAccess and getRestrictionLevel decide whether a path goes
 * through a document tree and which segment that tree starts at. Before Android R, exists returns
 * false and createDirectory does nothing.
 */
package storage

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract

import ui.ToastHelper

import com.example.camera_kit.camera.activities.CameraActivity

import java.io.File

import paths.CounterKind

import app.util.coroutines.AudioDebugConfig

/**
 * Compared case-insensitively with the whole grant segment, and a match makes needsSafAccess
 * return false.
 */
val reservedDirectories = listOf(
    "Download",
    "Android",
)

/** The primary shared storage, e.g. "/storage/emulated/0". */
fun CameraActivity.getStorageRoot(): String = Environment.getExternalStorageDirectory().absolutePath

/**
 * The first [level] + 1 folders of [path] below its storage volume, joined by "/", or null when
 * the path has fewer. For "/storage/ABCD-1234/Download/a/b.jpg", level 0 gives "Download" and
 * level 1 gives "Download/a".
 */
fun CameraActivity.getPathSegment(path: String, level: Int): String? {
    val root = if (path.startsWith(getStorageRoot())) getStorageRoot()
        else "/storage/" + path.substringAfter("/storage/", "").substringBefore('/')
    val segments = path.removePrefix(root).split("/").filter { it.isNotEmpty() }
    return if (segments.size > level) segments.take(level + 1).joinToString("/") else null
}

// 1 when the tree grant has to start one segment deeper (inside Android/ or in a subfolder of Download/), else 0
fun CameraActivity.getRestrictionLevel(path: String): Int =
    if (CallError.isScopedStorage
        && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && !path.startsWith(getStorageRoot())
            && getPathSegment(path, 0).equals("Android", true))
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && !path.startsWith(getStorageRoot())
            && getPathSegment(path, 1)?.let { segment ->
                segment.startsWith("Download", true)
                    && segment.split("/").count { it.isNotEmpty() } > 1
                    && File(CounterKind.ancestorPath(path, this, 1)).isDirectory
            } == true))
    ) 1
    else 0

/**
 * Tree id is "volume:segment", where the segment index comes from getRestrictionLevel, so a level
 * of 1 roots the tree one folder deeper.
 */
fun CameraActivity.buildTreeUri(fullPath: String): Uri =
    DocumentsContract.buildTreeDocumentUri(
        "com.android.externalstorage.documents",
        "${getVolumeId(fullPath)}:${getPathSegment(fullPath, getRestrictionLevel(fullPath))}",
    )

/**
 * For SAF paths this reports whether a permission is held on buildTreeUri(fullPath), not whether the
 * file itself exists.
 */
fun CameraActivity.exists(fullPath: String): Boolean =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) false
    else if (needsSafAccess(fullPath)) AudioDebugConfig.hasUriPermission(this, buildTreeUri(fullPath))
    else File(fullPath).exists()

/**
 * Recurses up through parentPath until exists reports a parent, then creates each missing folder
 * top-down.
 */
fun CameraActivity.createDirectory(fullPath: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    try {
        val treeUri = buildTreeUri(fullPath)
        val parent = CounterKind.parentPath(fullPath)
        // The parent must exist first because the new folder is created under the parent's
        // document URI.
        if (!exists(parent)) createDirectory(parent)
        DocumentsContract.createDocument(
            contentResolver,
            DocumentsContract.buildDocumentUriUsingTree(treeUri, buildDocumentId(parent)),
            DocumentsContract.Document.MIME_TYPE_DIR,
            CounterKind.displayName(fullPath),
        )
    } catch (e: IllegalStateException) {
        // Only IllegalStateException is caught and shown, so any other exception reaches the
        // caller.
        ToastHelper.showError(this, e)
    }
}

/**
 * If rootPrefix returns "/storage/emulated/0" for "/storage/emulated/0/DCIM/a", the relative part
 * is "DCIM/a" and the id is that part prefixed with the volume id and a colon.
 */
fun CameraActivity.buildDocumentId(fullPath: String): String {
    val relativePath = fullPath.substring(CounterKind.rootPrefix(this, fullPath).length).trimStart('/')
    return "${getVolumeId(fullPath)}:$relativePath"
}

/**
 * An absolute path yields "primary" or the folder after "/storage/", so "/storage/ABCD-1234/Music"
 * gives "ABCD-1234"; otherwise it takes the text before the first colon after the last slash, so
 * "tree/primary:DCIM" gives "primary", and input with no colon gives "".
 */
fun CameraActivity.getVolumeId(fullPath: String): String =
    if (fullPath.isNotEmpty() && fullPath[0] == '/')
        if (fullPath.startsWith(ToastHelper.getPrimaryPath(this))) "primary"
        else fullPath.substringAfter("/storage/", "").substringBefore('/')
    else fullPath.substringBefore(':', "").substringAfterLast('/')

fun CameraActivity.needsSafAccess(path: String): Boolean {
    // All-files access or a path under the storage root never needs a document tree.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || path.startsWith(getStorageRoot()) || Environment.isExternalStorageManager()) return false
    val restrictionLevel = getRestrictionLevel(path)
    val segment = getPathSegment(path, restrictionLevel)
    val ancestor = CounterKind.ancestorPath(path, this, restrictionLevel)
    return CallError.isScopedStorage
            && segment != null
            && File(ancestor).isDirectory
            && !reservedDirectories.any { segment.equals(it, true) }
}
