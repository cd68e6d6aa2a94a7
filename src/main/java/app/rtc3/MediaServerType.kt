package app.rtc3

/** The media server behind a resolved node, named by the node_source text the node-ip service returns. */
enum class MediaServerType(val value: String) {
    ZLMEDIAKIT("zlmediakit"),
    NGINX("nginx"),
    UNKNOWN("unknown"),
}
