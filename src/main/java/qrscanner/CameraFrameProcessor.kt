/*
 * Turns camera frames into barcode events and feeds the camera preview into a Flutter texture,
 * drawing every resource it uses from the shared CameraSession. For each analysis frame, analyze()
 * builds an ML Kit image using the frame's rotation and runs the session's scanner on it. Any
 * result is posted to the main thread and sent through the session's event sink.
 * onSurfaceRequested() sizes the session's surface producer to the requested resolution and hands
 * its surface to CameraX.
 */
package qrscanner

import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import com.google.mlkit.vision.common.InputImage

/**
 * 相机帧与 ImageAnalysis 回调处理。
 */
class CameraFrameProcessor(val session: CameraSession) : Preview.SurfaceProvider, ImageAnalysis.Analyzer {

    @androidx.camera.core.ExperimentalGetImage
    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // A frame without a media image is closed and skipped at once, so the analyzer is not left
        // holding it.
        val mediaImage = imageProxy.image ?: run {
            imageProxy.close()
            return
        }

        val inputImage = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees
        )

        session.barcodeScanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                if (barcodes.isNotEmpty()) {
                    // Only the first detected barcode is reported, and a null raw value is sent as
                    // an empty string; frames with no barcode send nothing.
                    val barcode = barcodes[0]
                    // The sink is called from the main thread because Flutter event sinks must be
                    // used on the platform thread; a null sink drops the event.
                    session.mainHandler.post {
                        session.eventSink?.success(
                            mapOf(
                                "code" to (barcode.rawValue ?: ""),
                                "isSpecial" to false,
                                "specialType" to "",
                                "subTitle" to "",
                                "toParse" to false,
                            ),
                        )
                    }
                }
            }
            .addOnCompleteListener {
                // Closing in the complete listener runs after success or failure. Until the frame
                // is closed, CameraX delivers no newer frame to the analyzer.
                imageProxy.close()
            }
    }

    override fun onSurfaceRequested(request: SurfaceRequest) {
        val resolution = request.resolution
        // The producer is resized before its surface is handed over, so the texture buffer matches
        // the preview resolution.
        session.surfaceProducer.setSize(resolution.width, resolution.height)
        request.provideSurface(
            session.surfaceProducer.surface,
            session.executor
        ) { _ -> }
    }
}
