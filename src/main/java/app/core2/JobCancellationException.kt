/*
 * A cancellation exception tied to an optional job. It is compared by value, so exceptions with
 * the same message, job and cause are equal.
 */
package app.core2

import java.util.concurrent.CancellationException

class JobCancellationException(
    message: String?,
    cause: Throwable?,
    @JvmField
    @Transient
    val job: SdpTask?
) : CancellationException(message), ExternalVideoFrame {
    init {
        if (cause != null) {
            initCause(cause)
        }
    }

    override fun getFinalCause(): Throwable? = null

    /**
     * The stack trace is left empty, so creating one of these does not capture any frames.
     */
    override fun fillInStackTrace(): Throwable {
        stackTrace = emptyArray()
        return this
    }

    /**
     * A null job compares as FallbackJob, so two exceptions without a job are equal when their
     * message and cause match.
     */
    override fun equals(other: Any?): Boolean =
        other === this ||
                other is JobCancellationException &&
                other.message == message &&
                (other.job ?: FallbackJob) == (job ?: FallbackJob) &&
                other.cause == cause

    override fun hashCode(): Int {
        var result = message!!.hashCode()
        result = 31 * result + (job ?: FallbackJob).hashCode()
        result = 31 * result + (cause?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val baseString = super.toString()
        return "$baseString; job=${job ?: FallbackJob}"
    }
}
