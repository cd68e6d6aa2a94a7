package app.rtc3

import android.content.Context
import java.util.regex.Pattern

/**
 * The local log store: the application context it writes under (set once by initLogging, under
 * lock) and the name of this app's folder below cache/uu.
 */
object LocalLogStore {
    @JvmField
    val lock = Any()

    @JvmField
    @Volatile
    var appContext: Context? = null

    private val safeName: Pattern = Pattern.compile("[A-Za-z0-9_.-]{1,128}")

    /** The package name when it is a safe folder name; otherwise its unsafe characters become '_'. */
    @JvmStatic
    fun sessionDirName(context: Context): String {
        val name = context.packageName.orEmpty()
        if (safeName.matcher(name).matches()) return name
        val cleaned = name.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(128)
        return cleaned.ifEmpty { "default" }
    }
}
