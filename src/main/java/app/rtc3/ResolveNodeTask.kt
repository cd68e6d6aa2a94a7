package app.rtc3

import android.content.Context
import android.os.Build
import app.core4.DelegatingHandler
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import qoe.InstallIdProvider

/**
 * Asks the node-ip service at [baseUrl] which media node serves [vhost], with the identity headers
 * of the SDK config requests and a fresh request id (ResolveProxyAddressJob, run on the caller's
 * dispatcher). Blank vhost or token count as absent; a blank base URL or any failure gives null.
 */
class ResolveNodeTask(
    private val context: Context,
    private val baseUrl: String,
    private val mode: QoeSignalMode,
    private val vhost: String?,
    private val token: String?,
) : suspend (CoroutineScope) -> ResolvedNode? {
    override suspend fun invoke(scope: CoroutineScope): ResolvedNode? {
        val identity = try {
            SdkRequestIdentity(
                requestId = UUID.randomUUID().toString(),
                installId = InstallIdProvider(DelegatingHandler(context)).getOrCreate(),
                appPackage = context.packageName,
                deviceModel = WebrtcSdk.sanitizeDeviceValue(Build.MODEL),
                osVersion = WebrtcSdk.sanitizeDeviceValue(Build.VERSION.RELEASE),
            )
        } catch (e: Exception) {
            WhipHelper.logWarnWithThrowable("ProxyAddressResolver", "解析异常: " + e.message, e)
            return null
        }
        return ResolveProxyAddressJob(vhost, token, baseUrl, mode, identity, null).asBlock<ResolvedNode?>().invoke(scope)
    }
}
