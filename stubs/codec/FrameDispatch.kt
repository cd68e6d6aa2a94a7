// Stand-in for CamerAwesome's ImageAnalysisBuilder frame lambdas (com.apparence.camerawesome.cameraX), a Flutter plugin that no registry serves.
package codec

/**
 * Sends one analysis frame to the Dart image stream, if it is still listened to. [kind] is the
 * output format the frame was built in (0 JPEG, 1 YUV planes, 2 NV21); every kind is sent alike.
 */
class FrameDispatch(
    @JvmField val handler: ImageStreamHandler,
    @JvmField val frame: Map<String, Any?>,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        handler.imageStreamBridge?.success(frame)
    }
}
