/*
 * Stores contacts in one SQLite table keyed by userId and reads a single row back as a
 * ContactRecord. The companion lazily creates one shared helper per process, and getContact is
 * synchronized on that helper, so lookups through it run one at a time.
 */
package app.contacts

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlin.jvm.Volatile

class ContactDatabase(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {
    override fun onCreate(aDb: SQLiteDatabase) {
        // IF NOT EXISTS lets creation run safely over an existing table; displayName is required
        // while avatarPath may be null.
        aDb.execSQL("CREATE TABLE IF NOT EXISTS contacts (userId TEXT PRIMARY KEY, displayName TEXT NOT NULL, avatarPath TEXT)")
    }

    override fun onUpgrade(aDb: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No schema migrations
    }

    @Synchronized
    fun getContact(aUserId: String): ContactRecord? {
        val db = readableDatabase
        db.query(
            TABLE_CONTACTS,
            arrayOf("displayName", "avatarPath"),
            "userId = ?",
            arrayOf(aUserId),
            null,
            null,
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return null
            }
            // Indices 0 and 1 follow the projection array, so reordering it means changing them; a
            // NULL avatarPath stays null.
            val builder = ContactRecord(
                aUserId,
                cursor.getString(0),
                if (cursor.isNull(1)) null else cursor.getString(1)
            )
            return builder
        }
    }

    companion object {
        private const val TABLE_CONTACTS = "contacts"

        @Volatile
        var instance: ContactDatabase? = null

        /**
         * The process-wide database "rtc_sdk_contacts.db", opened on the application context the
         * first time it is asked for.
         */
        @JvmStatic
        fun getInstance(context: Context): ContactDatabase =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two helpers; the application context keeps an Activity from being held.
                instance ?: ContactDatabase(context.applicationContext, "rtc_sdk_contacts.db", null, 1).also { instance = it }
            }
    }
}
