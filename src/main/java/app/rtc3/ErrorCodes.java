package app.rtc3;

import java.util.List;

public abstract class ErrorCodes {
  public static final Object PLAYER_ERRORS = null;
  public static final Object PUSHER_ERRORS = null;
  /**
   * Several names share one code, such as all the token mismatch variants at 1008, so a code never
   * identifies a single name.
   */
  public static final Object AUTH_ERRORS = collections.MapBuilder.mapOf(new core.Pair[]{new core.Pair("internal_error", 1000), new core.Pair("client_error", 1000), new core.Pair("empty_parameter", 1001), new core.Pair("invalid_parameter", 1002), new core.Pair("invalid_configuration", 1002), new core.Pair("operation_not_supported", 1004), new core.Pair("invalid_state", 1005), new core.Pair("auth_failed", 1006), new core.Pair("token_expired", 1007), new core.Pair("invalid_token", 1008), new core.Pair("token_invalid", 1008), new core.Pair("token_type_mismatch", 1008), new core.Pair("token_identity_mismatch", 1008), new core.Pair("token_user_mismatch", 1008), new core.Pair("token_channel_mismatch", 1008), new core.Pair("token_missing_user", 1008), new core.Pair("token_context_missing", 1008), new core.Pair("auth_refresh_required", 1009), new core.Pair("token_missing", 1009), new core.Pair("auth_required", 1009)});
  public static final Object CALL_ERRORS;
  public static final List ERROR_RANGES;

  static {
    // The same name can map to different codes per family: connect_failed is 3005 here and 2005 in
    // the next map.
    collections.MapBuilder.mapOf(new core.Pair[]{new core.Pair("player_failed", 3002), new core.Pair("connect_timeout", 3003), new core.Pair("connect_failed", 3005), new core.Pair("dns_failed", 3005), new core.Pair("whep_network_error", 3005), new core.Pair("whep_attempt_failed", 3005), new core.Pair("SOURCE_RESOLVE_FAILED", 3005), new core.Pair("stream_not_found", 3006), new core.Pair("reconnect_failed", 3007), new core.Pair("reconnect_timeout", 3007), new core.Pair("reconnect_unavailable", 3007), new core.Pair("reconnect_exhausted", 3007), new core.Pair("restart_failed", 3007), new core.Pair("proxy_unavailable", 3008), new core.Pair("policy_blocked", 3012), new core.Pair("unsupported", 3009), new core.Pair("rtmp_io_error", 3010), new core.Pair("whep_server_error", 3011), new core.Pair("whep_empty_answer", 3011)});
    // This family mixes in codes from other blocks, such as url_invalid 1002 and
    // camera_switch_failed 7002.
    collections.MapBuilder.mapOf(new core.Pair("pusher_not_initialized", 1003), new core.Pair("connect_failed", 2005), new core.Pair("dns_failed", 2005), new core.Pair("connection_rejected", 2005), new core.Pair("stream_name_rejected", 2005), new core.Pair("whip_network_error", 2005), new core.Pair("rtmp_connection_closed", 2006), new core.Pair("rtmp_peer_closed", 2006), new core.Pair("rtmp_io_error", 2006), new core.Pair("connect_timeout", 2007), new core.Pair("service_bind_timeout", 2007), new core.Pair("whip_server_error", 2008), new core.Pair("whip_empty_answer", 2008), new core.Pair("whip_failed", 2009), new core.Pair("push_failed", 2009), new core.Pair("publish_failed", 2009), new core.Pair("publish_start_failed", 2009), new core.Pair("push_start_failed", 2009), new core.Pair("foreground_service_start_failed", 2009), new core.Pair("initialization_failed", 2009), new core.Pair("reconfiguration_failed", 2009), new core.Pair("video_source_switch_failed", 2009), new core.Pair("sdp_create_failed", 2009), new core.Pair("unknown", 2009), new core.Pair("url_invalid", 1002), new core.Pair("pusher_state_unavailable", 1005), new core.Pair("camera_switch_failed", 7002), new core.Pair("capture_circuit_open", 7004), new core.Pair("capture_recovery_pending", 7004), new core.Pair("reconnect_failed", 2010), new core.Pair("reconnect_timeout", 2010));
    // Call errors reuse codes from other blocks: unsupported is 1004 and both capture names are
    // 7004.
    CALL_ERRORS = collections.MapBuilder.mapOf(new core.Pair("signaling_unavailable", 5000), new core.Pair("call_failed", 6000), new core.Pair("join_forbidden", 6003), new core.Pair("capture_circuit_open", 7004), new core.Pair("capture_recovery_pending", 7004), new core.Pair("unsupported", 1004));
    // One range per thousand block, with step 1. Each upper bound equals the largest code used in
    // that block by the maps above, for example 1009, 2010, 3012 and 7004.
    ERROR_RANGES = collections.CollectionUtils.listOf(new ranges.NumberRange[]{new ranges.NumberRange(1000, 1009, 1), new ranges.NumberRange(2000, 2010, 1), new ranges.NumberRange(3000, 3012, 1), new ranges.NumberRange(4000, 4004, 1), new ranges.NumberRange(5000, 5004, 1), new ranges.NumberRange(6000, 6004, 1), new ranges.NumberRange(7000, 7004, 1), new ranges.NumberRange(8000, 8003, 1)});
  }
}
