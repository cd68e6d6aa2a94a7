package app.rtc3

import java.io.File
import java.io.FileFilter

/** Picks the exported log files (plain files, not folders) of an exports folder. */
class ExportFileFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile
}
