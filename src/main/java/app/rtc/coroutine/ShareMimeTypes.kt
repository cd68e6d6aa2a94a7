/*
 * Holds two fixed lookup sets of MIME type strings, one for documents and one for archives, used
 * to class shared content. Set membership is an exact string match, so a type only counts when its
 * text appears here letter for letter.
 */
package app.rtc.coroutine

/**
 * MIME types that ShareIntentParser files under DOCUMENT or ARCHIVE; types are lowercase and
 * without parameters, as the parser normalizes them.
 */
object ShareMimeTypes {
    /**
     * Text, CSV, rich text and word-processor, spreadsheet and presentation formats; rich text is
     * listed under both its text/ and application/ names.
     */
    val documentMimeTypes: Set<String> = setOf(
        "text/plain",
        "text/csv",
        "text/rtf",
        "application/rtf",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.oasis.opendocument.text",
        "application/vnd.oasis.opendocument.spreadsheet",
        "application/vnd.oasis.opendocument.presentation",
    )

    /**
     * Zip, rar and gzip each appear under more than one name, because every spelling of a format
     * must be listed for an exact match to find it.
     */
    val archiveMimeTypes: Set<String> = setOf(
        "application/zip",
        "application/x-zip-compressed",
        "application/x-rar-compressed",
        "application/vnd.rar",
        "application/x-7z-compressed",
        "application/x-tar",
        "application/gzip",
        "application/x-gzip",
        "application/x-bzip2",
    )
}
