/*
 * Turns an Android share intent into one outgoing message. Single-item sends become a URL, text,
 * image, video, file or mixed message, and multi-item sends become an image, video or mixed
 * message. Each stream URI is copied into the session's cache by resolveAttachment, which
 * classifies the copy by MIME type and, for images, reads pixel dimensions. parseShareIntent is
 * the entry point: it dispatches on the action and turns any thrown exception into null, so
 * callers get null both for unsupported shares and for failed ones.
 */
package app.rtc.coroutine

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import app.message.FilePayload
import app.message.Image
import app.message.MessageBase
import app.message.Mixed
import app.message.ShareAttachment
import app.message.ShareAttachmentType
import app.message.TextMessage
import app.message.UrlMessage
import app.message.Video
import app.rtc3.CopyUriCoroutine
import app.tagged.TaggedDelegate
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class ShareIntentParser(val context: Context, val cacheStore: TaggedDelegate) {
    suspend fun parseShareIntent(intent: Intent, sessionId: String): MessageBase? {
        return runCatching {
            when (intent.action) {
                Intent.ACTION_SEND -> parseSendIntent(intent, sessionId)
                Intent.ACTION_SEND_MULTIPLE -> parseSendMultipleIntent(intent, sessionId)
                else -> null
            }
        }.getOrElse { null }
    }

    suspend fun parseSendMultipleIntent(intent: Intent, sessionId: String): MessageBase? {
        // On API 33+ the typed overload is used; older releases read raw Parcelables and keep only
        // the Uri entries, silently dropping anything else.
        val uris = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.filterIsInstance<Uri>()
        }
        if (uris.isNullOrEmpty()) return null
        // More than SHARE_ATTACHMENT_LIMIT URIs rejects the whole share instead of truncating it.
        if (uris.size > SHARE_ATTACHMENT_LIMIT) return null
        // The single intent type is the MIME hint for every URI; when it is null, each URI's own
        // resolver type is used instead.
        val mimeType = intent.type
        // URIs whose copy fails are skipped, and null is returned only when every one of them
        // fails.
        val attachments = uris.mapNotNull { uri -> resolveAttachment(uri, sessionId, mimeType) }
        if (attachments.isEmpty()) return null
        val timestamp = System.currentTimeMillis()
        val type = attachments.first().type
        // Any mix of types, including all-audio or all-file, becomes a Mixed message with null body
        // and url.
        val allSameType = attachments.all { it.type == type }
        // For example, three images give Image, while two images plus one video give Mixed.
        return when {
            allSameType && type == ShareAttachmentType.IMAGE -> Image(sessionId, timestamp, getTargetPackage(intent), attachments)
            allSameType && type == ShareAttachmentType.VIDEO -> Video(sessionId, timestamp, getTargetPackage(intent), attachments)
            else -> Mixed(sessionId, timestamp, getTargetPackage(intent), null, null, attachments)
        }
    }

    suspend fun parseSendIntent(intent: Intent, sessionId: String): MessageBase? {
        // Blank text or subject is treated the same as an absent extra.
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }
        val sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.takeIf { it.isNotBlank() }
        val streamUri = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
        val timestamp = System.currentTimeMillis()
        if (streamUri == null) {
            val text = sharedText ?: return null
            val trimmed = text.trim()
            val isSingleUrl = !trimmed.contains(' ') && !trimmed.contains('\n') && (
                trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true) || trimmed.startsWith(internalUriPrefix, ignoreCase = true)
            )
            return if (isSingleUrl) UrlMessage(timestamp, sessionId, getTargetPackage(intent), text.trim(), sharedSubject)
            else TextMessage(timestamp, sessionId, getTargetPackage(intent), sharedText)
        }
        // If the stream can't be copied, the whole share is dropped, even when text came with it.
        val attachment = resolveAttachment(streamUri, sessionId, intent.type) ?: return null
        // text alongside an attachment: extract the first URL (if any); the body is null
        // when the text is exactly that URL
        if (sharedText != null) {
            val urlMatch = Regex("https?://\\S+").find(sharedText)
            val url = urlMatch?.value
            val body = if (sharedText == url) null else sharedText
            return Mixed(sessionId, timestamp, getTargetPackage(intent), body, url, listOf(attachment))
        }
        return when (attachment.type) {
            ShareAttachmentType.IMAGE -> Image(sessionId, timestamp, getTargetPackage(intent), listOf(attachment))
            ShareAttachmentType.VIDEO -> Video(sessionId, timestamp, getTargetPackage(intent), listOf(attachment))
            else -> FilePayload(sessionId, timestamp, getTargetPackage(intent), listOf(attachment))
        }
    }

    suspend fun resolveAttachment(uri: Uri, sessionId: String, mimeHint: String?): ShareAttachment? {
        // Uses whatever follows the last '/' of the last path segment; a blank, "." or ".." name
        // is replaced by a random one, so the copy is never named after a directory reference.
        val fileName = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
            ?: "attachment_${UUID.randomUUID()}"
        // The copy runs on the IO dispatcher, and a null result from the copy makes the whole
        // attachment null.
        val copied = withContext(Dispatchers.IO) {
            CopyUriCoroutine(sessionId).copyToSession(uri, cacheStore, fileName)
        } ?: return null
        // The intent's declared type wins over the content resolver's type.
        val mimeType = mimeHint ?: context.contentResolver.getType(uri)
        val name = copied.name
        // Drops any parameters after ';' and lowercases the result, e.g. "Image/JPEG; q=1" becomes
        // "image/jpeg"; a null type becomes empty and is classified as OTHER.
        val normalizedMime = mimeType?.let { mimeType.substringBefore(';').trim().lowercase() }.orEmpty()
        // webm (by MIME `video/webm` or by the .webm extension) is forced to OTHER,
        // so it is sent as a generic file instead of a VideoPayload.
        val isWebm = normalizedMime == "video/webm" ||
            name.substringAfterLast('.', "").equals("webm", ignoreCase = true)
        // Order matters: the webm check must come before the "video/" prefix test, or webm would
        // be classified as VIDEO.
        val shareType = when {
            isWebm -> ShareAttachmentType.OTHER
            normalizedMime.isEmpty() -> ShareAttachmentType.OTHER
            normalizedMime.startsWith("image/") -> ShareAttachmentType.IMAGE
            normalizedMime.startsWith("video/") -> ShareAttachmentType.VIDEO
            normalizedMime.startsWith("audio/") -> ShareAttachmentType.AUDIO
            normalizedMime == "application/pdf" -> ShareAttachmentType.PDF
            normalizedMime in ShareMimeTypes.documentMimeTypes -> ShareAttachmentType.DOCUMENT
            normalizedMime in ShareMimeTypes.archiveMimeTypes -> ShareAttachmentType.ARCHIVE
            else -> ShareAttachmentType.OTHER
        }
        // image dims: EXIF first, then fall back to BitmapFactory's inJustDecodeBounds
        var dims: Pair<Int?, Int?>? = null
        if (shareType == ShareAttachmentType.IMAGE && copied.exists() && copied.canRead()) {
            // EXIF read failures are swallowed, and a width or height of 0 means the tag is
            // missing.
            runCatching {
                val exif = ExifInterface(copied.absolutePath)
                val w = exif.getAttributeInt("ImageWidth", 0)
                val h = exif.getAttributeInt("ImageLength", 0)
                if (w > 0 && h > 0) dims = Pair(w, h)
            }
            if (dims == null) {
                // inJustDecodeBounds reads only the header without allocating pixels; a null
                // outMimeType means the file could not be decoded as an image.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(copied.getAbsolutePath(), opts)
                if (opts.outWidth > 0 && opts.outHeight > 0 && opts.outMimeType != null) {
                    dims = Pair(opts.outWidth, opts.outHeight)
                }
            }
        }
        // The uri points at the cached copy as a file: URI, not at the original; sizeBytes is null
        // when the copy's length is 0.
        return ShareAttachment(
            id = UUID.randomUUID().toString(), type = shareType, uri = Uri.fromFile(copied).toString(),
            filename = name, mimeType = mimeType, sizeBytes = copied.length().takeIf { it > 0 },
            widthPx = dims?.first, heightPx = dims?.second,
        )
    }

    companion object {
        /**
         * Upper bound on URIs in one SEND_MULTIPLE share.
         */
        private const val SHARE_ATTACHMENT_LIMIT = 50

        @JvmField
        val internalUriPrefix = String(charArrayOf('u', 'm', 'i', 't', 'a', 'l', 'k', ':', '/', '/'))

        @JvmStatic
        fun getTargetPackage(intent: Intent): String? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) intent.getPackage() else null
    }
}
