/*
 * Holds one HTTP result of a config fetch: status code, body text, whether the body was flagged
 * oversize, and elapsed milliseconds. equals and hashCode cover all four fields, so two results
 * are equal only when every field matches.
 */
package app.rtc3

class FetchResponse(val tookMs: Long, val code: Int, val body: String?, val bodyOversize: Boolean) : ConfigResult {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FetchResponse) {
            return false
        }
        if (code != other.code) {
            return false
        }
        if (body != other.body) {
            return false
        }
        if (bodyOversize != other.bodyOversize) {
            return false
        }
        return tookMs == other.tookMs
    }

    override fun hashCode(): Int {
        var result = code.hashCode() * 31
        result = (result + (body?.hashCode() ?: 0)) * 31
        result = (result + bodyOversize.hashCode()) * 31
        return tookMs.hashCode() + result
    }

    override fun toString(): String {
        return "Response(code=$code, body=$body, bodyOversize=$bodyOversize, tookMs=$tookMs)"
    }
}
