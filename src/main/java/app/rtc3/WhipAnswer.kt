/*
 * Holds an SDP answer together with its optional location value.
 */
package app.rtc3

data class WhipAnswer(
    @JvmField
    val sdp: String,
    val location: String?
) : AbstractHandle() {
    override fun toString(): String = "Success(sdp=$sdp, location=$location)"
}
