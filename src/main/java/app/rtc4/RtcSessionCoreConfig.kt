/*
 * Settings for building a session core: context, vhost, call defaults and signaling URL parts.
 */
package app.rtc4

import android.content.Context

data class RtcSessionCoreConfig(
    val context: Context,
    val vhost: String,
    val defaultCallType: CallMode,
    val defaultToken: String? = null,
    val signalingUrlPrefix: String,
    val signalingUrlSuffix: String,
)
