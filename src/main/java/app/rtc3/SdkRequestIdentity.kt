/*
 * Carries the request identity of the SDK and turns it into ordered string fields. Protocol
 * version, channel, platform and SDK version have default values.
 */
package app.rtc3

import app.common.HeaderValues
import java.util.LinkedHashMap

data class SdkRequestIdentity(
    val protocolVersion: Int = 1,
    val requestId: String,
    val sdkChannel: String = "uu",
    val installId: String,
    val appPackage: String,
    val platform: String = "android",
    val sdkVersion: String = "2.1.3-beta1",
    val deviceModel: String,
    val osVersion: String,
) {
    /**
     * Insertion order is kept, from protocol_version first to os_version last. Each string value
     * goes through HeaderValues.sanitize. protocolVersion is only converted, so 1 becomes "1".
     */
    fun toFields(): LinkedHashMap<String, String> =
        linkedMapOf(
            "protocol_version" to protocolVersion.toString(),
            "request_id" to HeaderValues.sanitize(requestId),
            "sdk_channel" to HeaderValues.sanitize(sdkChannel),
            "install_id" to HeaderValues.sanitize(installId),
            "app_package" to HeaderValues.sanitize(appPackage),
            "platform" to HeaderValues.sanitize(platform),
            "sdk_version" to HeaderValues.sanitize(sdkVersion),
            "device_model" to HeaderValues.sanitize(deviceModel),
            "os_version" to HeaderValues.sanitize(osVersion),
        )
}
