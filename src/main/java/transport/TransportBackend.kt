package transport

import com.google.android.datatransport.cct.internal.BatchedLogRequest
import com.google.firebase.encoders.DataEncoder

/**
 * The settings the CCT upload (LeaveTask.postRequest) sends a batch with: the JSON encoder of the
 * batched log request and the read timeout of the connection, 40 s as the datatransport backend
 * uses by default.
 */
class TransportBackend(
    @JvmField val dataEncoder: DataEncoder = BatchedLogRequest.createDataEncoder(),
    @JvmField val readTimeout: Int = 40_000,
)
