/*
 * Runs one of five suspend actions chosen by mode: invoke a suspend lambda, join a Job, or read
 * stats through WhepClient.readStats.
 */
package app.media

import app.rtc3.WhepClient
import app.rtc3.WhipClient
import app.rtc4.PeerConnectionSession
import kotlinx.coroutines.Job

class ContinuationRunner(
    val input: Any,
    val mode: Int,
) : suspend () -> Any? {
        override suspend fun invoke(): Any? = when (mode) {
            0 -> (input as suspend () -> Any?)()
            1 -> (input as Job).join()
            // Modes 2 and 3 return null when their holder is null; mode 3 also reads through
            // WhepClient.readStats.
            2 -> (input as WhepClient).pcHolder?.let { WhepClient.readStats(it) }
            3 -> (input as WhipClient).activeHolder?.let { WhepClient.readStats(it) }
            else -> WhepClient.readStats((input as PeerConnectionSession).holder)
        }
    }
