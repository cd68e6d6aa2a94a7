/*
 * Maps string failure reasons to numeric error codes, with one table each for auth, player, pusher
 * and call failures, plus the list of allowed code bands. Many reasons share a code. The same
 * reason can map to different codes in different tables, so a lookup must use the table for the
 * component that failed. Each code in the four tables falls inside one of the bands in
 * ERROR_RANGES.
 */
package app.rtc3;

import java.util.List;

public abstract class ErrorCodes {
  public static final Object PLAYER_ERRORS;
  public static final Object PUSHER_ERRORS;
  /**
   * All auth codes lie in 1000..1009. Eight token reasons share 1008, three share 1009, and 1003
   * is not used here but appears in the pusher table as pusher_not_initialized.
   */
  public static final Object AUTH_ERRORS = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("internal_error", 1000), new kotlin.Pair("client_error", 1000), new kotlin.Pair("empty_parameter", 1001), new kotlin.Pair("invalid_parameter", 1002), new kotlin.Pair("invalid_configuration", 1002), new kotlin.Pair("operation_not_supported", 1004), new kotlin.Pair("invalid_state", 1005), new kotlin.Pair("auth_failed", 1006), new kotlin.Pair("token_expired", 1007), new kotlin.Pair("invalid_token", 1008), new kotlin.Pair("token_invalid", 1008), new kotlin.Pair("token_type_mismatch", 1008), new kotlin.Pair("token_identity_mismatch", 1008), new kotlin.Pair("token_user_mismatch", 1008), new kotlin.Pair("token_channel_mismatch", 1008), new kotlin.Pair("token_missing_user", 1008), new kotlin.Pair("token_context_missing", 1008), new kotlin.Pair("auth_refresh_required", 1009), new kotlin.Pair("token_missing", 1009), new kotlin.Pair("auth_required", 1009)});
  public static final Object CALL_ERRORS;
  public static final List ERROR_RANGES;

  static {
    // Player codes lie in 3002..3012. Five reasons share 3005 and five reconnect or restart
    // reasons share 3007. For example, connect_failed is 3005 here but 2005 for the pusher, and
    // unsupported is 3009 here but 1004 for calls.
    PLAYER_ERRORS = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("player_failed", 3002), new kotlin.Pair("connect_timeout", 3003), new kotlin.Pair("connect_failed", 3005), new kotlin.Pair("dns_failed", 3005), new kotlin.Pair("whep_network_error", 3005), new kotlin.Pair("whep_attempt_failed", 3005), new kotlin.Pair("SOURCE_RESOLVE_FAILED", 3005), new kotlin.Pair("stream_not_found", 3006), new kotlin.Pair("reconnect_failed", 3007), new kotlin.Pair("reconnect_timeout", 3007), new kotlin.Pair("reconnect_unavailable", 3007), new kotlin.Pair("reconnect_exhausted", 3007), new kotlin.Pair("restart_failed", 3007), new kotlin.Pair("proxy_unavailable", 3008), new kotlin.Pair("policy_blocked", 3012), new kotlin.Pair("unsupported", 3009), new kotlin.Pair("rtmp_io_error", 3010), new kotlin.Pair("whep_server_error", 3011), new kotlin.Pair("whep_empty_answer", 3011)});
    // Mostly 2000-band codes, with some in other bands: url_invalid 1002 and
    // pusher_state_unavailable 1005 reuse auth codes, and the camera and capture reasons use 7002
    // and 7004. Eleven reasons, including unknown, collapse into 2009. rtmp_io_error is 2006 here
    // but 3010 for the player, and connect_timeout is 2007 here but 3003 there.
    PUSHER_ERRORS = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("pusher_not_initialized", 1003), new kotlin.Pair("connect_failed", 2005), new kotlin.Pair("dns_failed", 2005), new kotlin.Pair("connection_rejected", 2005), new kotlin.Pair("stream_name_rejected", 2005), new kotlin.Pair("whip_network_error", 2005), new kotlin.Pair("rtmp_connection_closed", 2006), new kotlin.Pair("rtmp_peer_closed", 2006), new kotlin.Pair("rtmp_io_error", 2006), new kotlin.Pair("connect_timeout", 2007), new kotlin.Pair("service_bind_timeout", 2007), new kotlin.Pair("whip_server_error", 2008), new kotlin.Pair("whip_empty_answer", 2008), new kotlin.Pair("whip_failed", 2009), new kotlin.Pair("push_failed", 2009), new kotlin.Pair("publish_failed", 2009), new kotlin.Pair("publish_start_failed", 2009), new kotlin.Pair("push_start_failed", 2009), new kotlin.Pair("foreground_service_start_failed", 2009), new kotlin.Pair("initialization_failed", 2009), new kotlin.Pair("reconfiguration_failed", 2009), new kotlin.Pair("video_source_switch_failed", 2009), new kotlin.Pair("sdp_create_failed", 2009), new kotlin.Pair("unknown", 2009), new kotlin.Pair("url_invalid", 1002), new kotlin.Pair("pusher_state_unavailable", 1005), new kotlin.Pair("camera_switch_failed", 7002), new kotlin.Pair("capture_circuit_open", 7004), new kotlin.Pair("capture_recovery_pending", 7004), new kotlin.Pair("reconnect_failed", 2010), new kotlin.Pair("reconnect_timeout", 2010));
    // capture_circuit_open and capture_recovery_pending share 7004 with the pusher table, so both
    // components report the same code for capture trouble.
    CALL_ERRORS = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("signaling_unavailable", 5000), new kotlin.Pair("call_failed", 6000), new kotlin.Pair("join_forbidden", 6003), new kotlin.Pair("capture_circuit_open", 7004), new kotlin.Pair("capture_recovery_pending", 7004), new kotlin.Pair("unsupported", 1004));
    // IntRange is inclusive at both ends, so 2010 and 3012 are valid while 2011 is not. No table
    // above maps to the 4000 or 8000 bands.
    ERROR_RANGES = kotlin.collections.CollectionsKt.listOf(new kotlin.ranges.IntRange[]{new kotlin.ranges.IntRange(1000, 1009), new kotlin.ranges.IntRange(2000, 2010), new kotlin.ranges.IntRange(3000, 3012), new kotlin.ranges.IntRange(4000, 4004), new kotlin.ranges.IntRange(5000, 5004), new kotlin.ranges.IntRange(6000, 6004), new kotlin.ranges.IntRange(7000, 7004), new kotlin.ranges.IntRange(8000, 8003)});
  }
}
