package app.decoder

import org.webrtc.HardwareVideoDecoderFactory
import org.webrtc.VideoDecoderFactory

/**
 * The decoder factory of the HARDWARE_ONLY strategy: only the device's hardware decoders, with no
 * software fallback, so an empty codec list means hardware decoding is impossible.
 */
class HardwareOnlyDecoderFactory : VideoDecoderFactory by HardwareVideoDecoderFactory(null)
