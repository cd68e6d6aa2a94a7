package app.channel2

/**
 * The remote video stream type Dart asks for in setRemoteVideoStreamType; code is the Pigeon
 * index. Only STREAM1 selects the low stream.
 */
enum class SignalKind(val code: Int) {
    STREAM0(0),
    STREAM1(1),
    STREAM2(2),
}
