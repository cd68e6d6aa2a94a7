package app.codec

import org.webrtc.VideoDecoder

/**
 * The UU H264 decoder that app.media4.MediaFactory gives WebRTC when SellyFfmpegDecodeCore
 * supports H264; the decoding runs in that FFmpeg core.
 */
class FfmpegH264Decoder : VideoDecoder
