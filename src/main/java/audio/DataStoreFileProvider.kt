/*
 * A function object whose kind picks one action to run on target. Kind 0 sends a change
 * notification, 1 and 2 wrap a value in DataStoreWrapper, and 3 unregisters a file path under a
 * lock. Kind 4 packs three numbers into a BigInteger, 5 locates the preferences DataStore file,
 * and any other kind checks the file returned by another provider.
 */
package audio

import android.content.Context

import app.datastore.DataStoreDelegate
import app.media.TaggedRecord

import logging.Logger2
import pipeline.ChangeNotifier
import pipeline.ProviderConfig
import pipeline.SourceHolder
import wrappers.DataStoreWrapper

import java.io.File
import java.math.BigInteger

// kind selects which of the bundled actions invoke() runs on target
class DataStoreFileProvider(
    val target: Any,
    val kind: Int,
) : () -> Any {

    /**
     * The delegate is not used; kind 5 makes invoke return the preferences file for context.
     */
    constructor(context: Context, delegate: DataStoreDelegate) : this(context, 5)

    override fun invoke(): Any =
        when (kind) {
            0 -> {
                (target as ChangeNotifier).onChange(false)
                Unit
            }
            1 -> DataStoreWrapper((target as ProviderConfig).value)
            2 -> DataStoreWrapper((target as SourceHolder).source)
            3 -> {
                val file = target as File
                // The removal runs under the same lock as other code that synchronizes on
                // TaggedRecord.lock.
                synchronized(TaggedRecord.lock) {
                    TaggedRecord.activeFiles.remove(file.absolutePath)
                }
                Unit
            }
            4 -> {
                val record = target as Logger2
                // Packs the three parts into one number, 32 bits apart
                BigInteger.valueOf(record.high.toLong()).shiftLeft(32).or(BigInteger.valueOf(record.mid.toLong())).shiftLeft(32)
                    .or(BigInteger.valueOf(record.low.toLong()))
            }
            5 -> {
                val context = target as Context
                val fileName = "FlutterSharedPreferences".plus(".preferences_pb")
                // This resolves to filesDir/datastore/FlutterSharedPreferences.preferences_pb
                // under the application context.
                File(context.applicationContext.filesDir, "datastore/".plus(fileName))
            }
            else -> {
                // Target must be a provider whose invoke returns a File, such as one of kind 5.
                // The check throws IllegalStateException when the extension differs.
                val file = (target as DataStoreFileProvider).invoke() as File
                check(file.extension == "preferences_pb") {
                    "File extension for file: " + file +
                            " does not match required extension for Preferences file: preferences_pb"
                }
                file.absoluteFile
            }
        }
}
