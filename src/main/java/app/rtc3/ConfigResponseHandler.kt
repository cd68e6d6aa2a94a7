/*
 * Handles the result of one config fetch for a ConfigClient. It first drops results that no longer
 * match the client's pending request id, epoch, endpoint or install id. Failures and bad HTTP
 * statuses become log lines, and some of them also schedule a retry. A 200 JSON body is checked
 * field by field, guarded against version regression and applied as the network snapshot. After
 * that the retry timer is cancelled, a 15-minute refresh is scheduled, the config is cached in
 * SharedPreferences and a change notification may be posted.
 */
package app.rtc3

import app.media3.LeaveTask
import app.rtc4.ValueCheckAction
import common.ConfigPayload
import json.JsonUtil
import android.content.SharedPreferences
import org.json.JSONObject
import qoe.QoeConfig
import qoe.QoeRuntime2
import tasks.InvokeRunnable
import java.util.concurrent.TimeUnit

class ConfigResponseHandler(
    val client: ConfigClient,
    val generation: Long,
    val epoch: Long,
    val endpoint: String,
    val installId: String,
    val result: ConfigResult
) : () -> Unit {
    override fun invoke() {
        val pending = client.pendingRequestId
        // Four checks must pass: some request is pending, it is this one, the epoch is unchanged,
        // and the endpoint equals the one used for sending. Otherwise the result is logged and the
        // client state is left untouched.
        if (pending == null || generation != pending || epoch != client.requestEpoch || endpoint != client.endpoint) {
            WhipHelper.logDebug("SDKConfig", "config response dropped: stale attempt/endpoint (sent to $endpoint)")
            return
        }
        // The request ends here, so a new fetch may start; because the install-id check comes
        // after this, a changed id ends the round without a retry.
        client.fetchInFlight = false
        client.pendingRequestId = null
        client.activeCall = null
        if (installId != client.installIdProvider.invoke()) {
            WhipHelper.logDebug("SDKConfig", "config response dropped: installId changed after request")
            return
        }
        val r = result
        if (r is FetchFailure) {
            // Cancelled and cleartext-blocked failures schedule no retry: the first follows an
            // endpoint switch that already fetched again, and the second would fail the same way.
            if (r.cancelled) {
                WhipHelper.logDebug("SDKConfig", "config fetch cancelled (endpoint switched)")
                return
            }
            if (r.cleartextBlocked) {
                val endpoint = client.endpoint
                WhipHelper.logWarn("SDKConfig", "config fetch blocked by cleartext policy -- host app must allow plain HTTP endpoint ${endpoint ?: ""} via networkSecurityConfig (cleartextTrafficPermitted)")
                return
            }
            // Any other failure keeps the current snapshot and asks for a retry under the request
            // epoch.
            val cached = client.snapshot.get()
            WhipHelper.logInfo("SDKConfig", "config fetch failed (keep source=${cached.source}): ${r.message}")
            client.scheduleRetry(epoch)
            return
        }
        if (r !is FetchResponse) {
            throw NoWhenBranchMatchedException()
        }
        val body = r.body
        val httpCodeInt = r.code
        // Debug logging is disabled at this level, so only the first branch runs.
        if (Math.min(5, 5) > 2) {
            val settings = LogSettings
            val thread = LogChannel.MAIN
        } else {
            val tookMs = r.tookMs
            val byteCount = if (body != null) body.toByteArray(Charsets.UTF_8).size else 0
            val truncatedBody: String
            if (body != null && body.length != 0) {
                var oneLine = ConfigClient.WHITESPACE.replace(body, " ")
                if (oneLine.length > 1024) {
                    oneLine = oneLine.take(1024) + "...(truncated)"
                }
                truncatedBody = oneLine
            } else {
                truncatedBody = "(empty)"
            }
            WhipHelper.logDebug("SDKConfig", "config <- HTTP $httpCodeInt ${tookMs}ms ${byteCount}B body=${truncatedBody}")
        }
        // 400 and 404 end the round without a retry, any other non-200 status retries, and a 200
        // with an oversize or empty body is ignored without a retry.
        if (httpCodeInt == 400) {
            WhipHelper.logWarn("SDKConfig", "config 400 INSTALL_ID_REQUIRED -- request missing install_id")
            return
        }
        if (httpCodeInt == 404) {
            WhipHelper.logWarn("SDKConfig", "config 404 -- relaycast has not deployed /live/sdk/config")
            return
        }
        if (httpCodeInt != 200) {
            WhipHelper.logInfo("SDKConfig", "config HTTP $httpCodeInt, ignored this round")
            client.scheduleRetry(epoch)
            return
        }
        if (r.bodyOversize || body == null || body.length == 0) {
            WhipHelper.logInfo("SDKConfig", "config response length abnormal, ignored")
            return
        }
        // Null when the body is not valid JSON or its top level is not an object.
        val parsed = runCatching { JSONObject(body) }.getOrNull()
        if (parsed == null) {
            WhipHelper.logInfo("SDKConfig", "config response is not a JSON object, ignored")
            return
        }
        // Every present field must have the expected type, and at least one of version/runtime/qoeSample is required.
        val hasVersion = parsed.has("version") && !parsed.isNull("version")
        // A wrong-typed field rejects the whole response. {"version":5.0} is accepted as version
        // 5, while {"version":"5"} or {"version":5.5} is rejected. A missing version counts as 0.
        val effPolicy: ConfigPayload? = run {
            val version = if (hasVersion) {
                ConfigClient.toLong(parsed.opt("version")) ?: return@run null
            } else {
                0L
            }
            val updatedAt = if (parsed.has("updatedAt") && !parsed.isNull("updatedAt")) {
                parsed.opt("updatedAt") as? String ?: return@run null
            } else {
                null
            }
            val runtime = if (parsed.has("runtime") && !parsed.isNull("runtime")) {
                parsed.opt("runtime") as? JSONObject ?: return@run null
            } else {
                null
            }
            val qoeSample = if (parsed.has("qoeSample") && !parsed.isNull("qoeSample")) {
                parsed.opt("qoeSample") as? JSONObject ?: return@run null
            } else {
                null
            }
            if (hasVersion || runtime != null || qoeSample != null) {
                ConfigPayload(version, updatedAt, runtime, qoeSample)
            } else {
                null
            }
        }
        if (effPolicy == null) {
            WhipHelper.logInfo("SDKConfig", "config response violates contract, keep current snapshot")
            return
        }
        val version = effPolicy.version
        // A regression needs both versions positive: v7 then v5 is ignored, while v0 is always
        // accepted and resets lastVersion to 0. An ignored regression still sets applied, stopping
        // retries, but leaves the snapshot and timers unchanged.
        if (version > 0L) {
            val lastVersion = client.lastVersion
            if (lastVersion > 0L && version < lastVersion) {
                WhipHelper.logInfo("SDKConfig", "config version regression ignored v" + lastVersion + " -> v" + version)
                client.applied = true
                return
            }
        }
        client.lastVersion = version
        val cached2 = client.snapshot.get()
        var qoeSample = JsonUtil.toMap(effPolicy.qoeSample)
        val jCurrentTimeMillis = System.currentTimeMillis()
        // A non-empty qoeSample that parseSettings rejects is replaced by the cached one, while an
        // empty one is accepted as it is.
        if (!qoeSample.isEmpty() && QoeRuntime2.parseSettings(qoeSample, QoeConfig(), jCurrentTimeMillis) == null) {
            WhipHelper.logInfo("SDKConfig", "invalid qoeSample ignored, keep last-known-good qoe policy")
            qoeSample = cached2.qoeSample
        }
        val updatedAt = effPolicy.updatedAt
        val runtime = JsonUtil.toMap(effPolicy.runtime)
        val cfg = PlayerConfig(version, updatedAt, runtime, qoeSample, "network")
        // Compares version, runtime and qoeSample with the previous snapshot; updatedAt and source
        // are not compared.
        val changed = !(cached2.timestampMs == version && cached2.config == runtime && cached2.qoeSample == qoeSample)
        client.snapshot.set(cfg)
        client.applied = true
        client.lastFetchedAt = System.currentTimeMillis()
        client.retryTask?.cancel()
        client.retryTask = null
        // The refresh runs 900000 ms later with the current epoch and replaces any earlier task in
        // timeoutTask.
        val refreshEpoch = client.requestEpoch
        client.timeoutTask?.cancel()
        val scheduler = client.scheduler
        val refreshTask = ValueCheckAction(refreshEpoch, client)
        val future = scheduler.executor.schedule(InvokeRunnable(scheduler, refreshTask, 6), 900000L, TimeUnit.MILLISECONDS)
        client.timeoutTask = LeaveTask(future, 8)
        val prefsHolder = client.prefs
        // Written synchronously with commit under the key "box". A failed cast, JSON build or
        // write yields false and is only logged, since the snapshot is already set.
        val written = runCatching {
            val json = JSONObject().apply {
                put("endpoint", client.endpoint ?: "")
                put("installId", installId)
                put("version", version)
                if (updatedAt != null) {
                    put("updatedAt", updatedAt)
                }
                put("runtime", JsonUtil.toJson(runtime))
                put("qoeSample", JsonUtil.toJson(qoeSample))
                put("fetchedAt", System.currentTimeMillis())
            }.toString()
            runCatching {
                (prefsHolder.target as SharedPreferences).edit().putString("box", json).commit()
            }.getOrDefault(false)
        }.getOrDefault(false)
        if (!written) {
            WhipHelper.logInfo("SDKConfig", "config cache write failed (current snapshot unaffected)")
        }
        ConfigClient.logSnapshot("config applied v${cfg.timestampMs} updatedAt=${cfg.updatedAt ?: "-"} source=network changed=${changed}", cfg)
        // Notifies through changeNotifier only when the content changed and at least one listener
        // is registered.
        if (changed && !client.listeners.isEmpty()) {
            client.changeNotifier.invoke(ConfigUpdateTask(client, 1))
        }
    }
}
