package crypto2

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import qoe.AbandonedQoeSession
import qoe.SessionType

/**
 * Keeps one entry per open QoE session (keyed by session id) in private preferences, so that a
 * session still stored when the next process starts can be reported as ended abnormally. Callers
 * that read-modify-write an entry hold [lock].
 */
class SnapshotStore(context: Context) {
    val lock = Any()

    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("uu_qoe_sessions", Context.MODE_PRIVATE)

    fun remove(sessionId: String) {
        synchronized(lock) {
            prefs.edit().remove(sessionId).commit()
        }
    }

    /**
     * Raises the stored reservedThroughSeq of the session to at least [seq], so a recovered
     * session never reuses a sequence number handed out before the process died.
     */
    fun saveSeqWatermark(seq: Int, sessionId: String) {
        synchronized(lock) {
            val snapshot = prefs.getString(sessionId, null)?.let(::parse) ?: return
            if (snapshot.reservedThroughSeq >= seq) return
            prefs.edit().putString(sessionId, serialize(snapshot.copy(reservedThroughSeq = seq))).commit()
        }
    }

    companion object {
        /** Null for unparsable JSON or a missing or unknown field. */
        @JvmStatic
        fun parse(json: String): AbandonedQoeSession? = runCatching {
            val obj = JSONObject(json)
            AbandonedQoeSession(
                obj.getString("sessionId"),
                SessionType.valueOf(obj.getString("sessionType")),
                obj.getLong("startTs"),
                obj.getInt("latestSeq"),
                obj.getInt("reservedThroughSeq"),
            )
        }.getOrNull()

        @JvmStatic
        fun serialize(snapshot: AbandonedQoeSession): String = JSONObject()
            .put("sessionId", snapshot.sessionId)
            .put("sessionType", snapshot.sessionType.name)
            .put("startTs", snapshot.startTs)
            .put("latestSeq", snapshot.latestSeq)
            .put("reservedThroughSeq", snapshot.reservedThroughSeq)
            .toString()
    }
}
