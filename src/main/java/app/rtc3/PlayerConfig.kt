/*
 * Holds one remote player configuration snapshot and, while it is being built, turns its config
 * map into a typed UURemoteRuntimeConfig through ConfigReader lookups keyed by snake_case names.
 * The init block then checks the qoeSample map field by field so ConfigReader can flag bad values.
 * All of this work runs once, inside the property initializer and init.
 */
package app.rtc3

import java.util.Collections

/**
 * timestampMs, updatedAt and source are stored as given, and only config feeds settings.
 */
class PlayerConfig(
    val timestampMs: Long,
    val updatedAt: String?,
    val config: Map<String, Any?>,
    val qoeSample: Map<String, Any?>,
    val source: String
) {
    /**
     * Map keys differ from property names, for example "first_frame_timeout" becomes
     * firstFrameTimeout and "disable_h265_codec" becomes disableH265Codec.
     */
    val settings: UURemoteRuntimeConfig = UURemoteRuntimeConfig(
        disableH265Codec = ConfigReader.getBoolean("disable_h265_codec", config),
        forceSoftwareDecoder = ConfigReader.getBoolean("force_software_decoder", config),
        forceSoftwareEncoder = ConfigReader.getBoolean("force_software_encoder", config),
        maxDecoderCap = ConfigReader.getInt("set_max_decoder_cap", config),
        preferredCodec = ConfigReader.getString("preferred_codec", config),
        audioCodecType = ConfigReader.getString("audio_codec_type", config),
        firstFrameTimeout = ConfigReader.getLong("first_frame_timeout", config),
        bufferMinSeconds = ConfigReader.getDouble("buffer_min_seconds", config),
        bufferMaxSeconds = ConfigReader.getDouble("buffer_max_seconds", config),
        maxRetryAttempts = ConfigReader.getInt("max_retry_attempts", config),
        retryIntervalSeconds = ConfigReader.getDouble("retry_interval_seconds", config),
        protocolPriority = ConfigReader.getString("protocol_priority", config),
        videoAdaptiveLevel = ConfigReader.getInt("video_adaptive_level", config),
        videoMinBitrate = ConfigReader.getInt("video_min_bitrate", config),
        videoMaxBitrate = ConfigReader.getInt("video_max_bitrate", config),
        videoBandwidthAdjust = ConfigReader.getString("video_bandwidth_adjust", config),
        enableFrameDrop = ConfigReader.getBoolean("enable_frame_drop", config),
        connectionTimeout = ConfigReader.getLong("connection_timeout", config),
        maxBitrate = ConfigReader.getInt("max_bitrate", config),
        enableFec = ConfigReader.getBoolean("enable_fec", config),
        enableFecForVideo = ConfigReader.getBoolean("enable_fec_for_video", config),
        fecProtectionLevel = ConfigReader.getInt("fec_protection_level", config),
        audioBitrateLimit = ConfigReader.getInt("audio_bitrate_limit", config),
        audioSampleRate = ConfigReader.getInt("audio_sample_rate", config),
        audioChannelCount = ConfigReader.getInt("audio_channel_count", config),
        rendererType = ConfigReader.getString("renderer_type", config),
        logLevel = ConfigReader.getString("log_level", config),
        enableLogFileOutput = ConfigReader.getBoolean("enable_log_file_output", config),
        disableSdkVersion = config["disable_sdk_version"].let { raw ->
            if (raw == null) return@let null
            // Only a list made up entirely of strings is accepted
            val items = raw as? List<*>
            // A value that is not a list, such as a bare string, is logged as invalid, and the
            // field becomes null rather than a one-item list.
            if (items == null) {
                ConfigReader.logInvalidField(raw, "disable_sdk_version")
                return@let null
            }
            // Sized to the input list, since a valid list keeps every item.
            val versions = ArrayList<String>(items.size)
            for (item in items) {
                // One bad item rejects the whole list. For example, ["a", 3] logs the raw list and
                // gives null, not ["a"].
                if (item !is String) {
                    ConfigReader.logInvalidField(raw, "disable_sdk_version")
                    return@let null
                }
                versions.add(item)
            }
            // Wrapped as read-only so the list held by settings cannot be changed through it. An
            // empty input list gives an empty list, not null.
            Collections.unmodifiableList(versions)
        }
    )

    init {
        // The QoE values are read for validation only; they are not stored.
        ConfigReader.getLong("qoe_sample_interval_ms", qoeSample)
        ConfigReader.getLong("qoe_upload_interval_ms", qoeSample)
        ConfigReader.getString("qoe_sample_mode", qoeSample)
        ConfigReader.getInt("qoe_batch_size", qoeSample)
        ConfigReader.getInt("qoe_max_attempts", qoeSample)
        ConfigReader.getLong("qoe_batch_max_age_ms", qoeSample)
        ConfigReader.getLong("qoe_retry_max_delay_ms", qoeSample)
        // qualityPolicy is optional: a missing or null value passes, a map passes, and any other
        // type, such as a string, is only logged.
        val qualityPolicy = qoeSample["qualityPolicy"]
        if (qualityPolicy != null && qualityPolicy !is Map<*, *>) {
            ConfigReader.logInvalidField(qualityPolicy, "qualityPolicy")
        }
    }

}
