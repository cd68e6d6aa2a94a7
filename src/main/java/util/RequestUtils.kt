/*
 * Static request helpers for cancellation and custom-part checks.
 */
package util

import android.os.CancellationSignal

import custom.CustomPart
import requests.MediaConfigRequest

object RequestUtils {
    /**
     * A null signal counts as not cancelled.
     */
    @JvmStatic
    fun isCancelled(signal: CancellationSignal?): Boolean = signal?.isCanceled == true
    /**
     * Returns false for an empty parts list.
     */
    @JvmStatic
    fun containsCustomPart(request: MediaConfigRequest): Boolean =
        request.parts.any { it is CustomPart }
}
