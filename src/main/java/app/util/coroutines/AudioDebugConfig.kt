package app.util.coroutines

import android.content.Context
import android.net.Uri
import render.SqlCallHandler

/**
 * The switch for audio route and device diagnostics (AudioRouteManager, AudioDeviceDispatcher; off by
 * default), the deep equality and hash that the channel data classes compare their fields with,
 * and the check for a held document-tree grant (storage/StorageDocumentUtils.kt).
 */
object AudioDebugConfig {
    @JvmField
    @Volatile
    var enabled: Boolean = false

    /**
     * Equality that compares arrays, lists and maps by content; the project's one deep equality,
     * [SqlCallHandler.deepEquals].
     */
    @JvmStatic
    fun deepEquals(a: Any?, b: Any?): Boolean = SqlCallHandler.deepEquals(a, b)

    /** Hash consistent with [deepEquals]: [SqlCallHandler.deepHashCode]. */
    @JvmStatic
    fun deepHash(value: Any?): Int = SqlCallHandler.deepHashCode(value)

    /** Whether the app holds a persisted read and write grant on the document tree [uri]. */
    @JvmStatic
    fun hasUriPermission(context: Context, uri: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }
}
