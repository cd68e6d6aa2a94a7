/*
 * Reports an error to the owner's callback; kind 0 replaces a null error with a
 * ConnectFailedResult, other kinds pass it unchanged.
 */
package app.dispatch

import app.call.ConnectFailedResult
import app.call.ConnectResult

class ErrorCallbackRunnable(val owner: LeaveTask, val error: ConnectResult?, val kind: Int) : Runnable {
    override fun run() { when (kind) { 0 -> owner.callback.onError(error ?: ConnectFailedResult(1, "No provider data returned")); else -> owner.callback.onError(error!!) } }
}
