package app.rtc3

import android.content.Context
import android.os.Build
import app.core4.DelegatingHandler
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import qoe.InstallIdProvider

/**
 * Asks the node-ip service at [baseUrl] which media node serves [vhost] (the body of
 * WhipHelper.resolveProxyAddress, run on the caller's dispatcher). Blank vhost or token count as
 * absent; a blank base URL or any failure gives null. The identity headers are those of the SDK
 * config requests, with a fresh request id.
 */
class ResolveNodeTask(
    private val context: Context,
    private val baseUrl: String,
    private val mode: QoeSignalMode,
    private val vhost: String?,
    private val token: String?,
) : suspend (CoroutineScope) -> ResolvedNode? {
    override suspend fun invoke(scope: CoroutineScope): ResolvedNode? {
        val address = vhost?.trim()?.takeIf { it.isNotEmpty() }
        val callerToken = token?.trim()?.takeIf { it.isNotEmpty() }
        WhipHelper.logVerbose(
            "ProxyAddressResolver",
            "开始解析真实IP, proxy=$baseUrl, mode=${mode.name}, vhost=${address ?: ""}, tokenSource=" +
                if (callerToken != null) "caller" else "generated"
        )
        if (baseUrl.isBlank()) return null
        return try {
            val identity = SdkRequestIdentity(
                requestId = UUID.randomUUID().toString(),
                installId = InstallIdProvider(DelegatingHandler(context)).getOrCreate(),
                appPackage = context.packageName,
                deviceModel = WebrtcSdk.sanitizeDeviceValue(Build.MODEL),
                osVersion = WebrtcSdk.sanitizeDeviceValue(Build.VERSION.RELEASE),
            )
            WhipHelper.resolveProxyAddress(baseUrl, mode, address, callerToken, identity)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WhipHelper.logWarnWithThrowable("ProxyAddressResolver", "解析异常: " + e.message, e)
            null
        }
    }
}
