/*
 * Wraps a StatusCode; STATUSES holds one entry per constant, in declaration order.
 */
package app.rtc3

class StatusEntry(val status: StatusCode) {
    companion object {
        val STATUSES: ArrayList<StatusEntry> = StatusCode.entries.mapTo(ArrayList()) { StatusEntry(it) }

    }

}
