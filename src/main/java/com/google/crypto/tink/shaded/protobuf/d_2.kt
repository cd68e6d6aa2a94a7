package com.google.crypto.tink.shaded.protobuf

import java.net.URL

/**
 * The answer of one CCT upload (LeaveTask.postRequest): the HTTP status, the Location of a
 * redirect (null otherwise) and the wait the server asked for before the next request.
 */
class d_2(
    @JvmField val code: Int,
    @JvmField val redirectUrl: URL?,
    @JvmField val nextRequestMillis: Long,
)
