package app.rtc3

import java.io.File
import java.io.FileFilter

/**
 * 压缩包文件过滤器
 * 仅匹配 .zip 和 .zip.tmp 文件
 */
class ZipFileFilter : FileFilter {
    /**
     * Directories are rejected even when named .zip. Names ending in .zip.tmp also match.
     */
    override fun accept(file: File): Boolean {
        return file.isFile && (file.name.endsWith(".zip") || file.name.endsWith(".zip.tmp"))
    }
}
