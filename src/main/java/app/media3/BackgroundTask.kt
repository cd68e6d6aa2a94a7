/*
 * Runs one of four jobs chosen by its constructor and reports the outcome through a callback or a
 * Flutter MethodChannel.Result. Kind 0 loads a bitmap and posts a kind 2 task carrying it to
 * ThumbnailHelper.mainHandler. Kind 2 draws the bitmap onto its texture slot only if that slot is
 * still current, then recycles it and reports. Kind 1 runs decodeScaleRotateSave and posts the
 * outcome. Kind 3 builds an AudioRecord, writes an empty WAV file and starts a reader thread. The
 * untyped fields hold different values per kind, so each cast in run depends on the constructor
 * used.
 */
package app.media3

import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.RandomAccessFile

class BackgroundTask : Runnable {

    // Selects which of the four jobs below this instance runs.
    val kind: Int
    /**
     * Holds the bitmap loader for kind 0, the source path for kind 1, the callback for kind 2 and
     * the recorder for kind 3.
     */
    val source: Any?
    val target: Any?
    val extra: Any?
    val first: Int
    /**
     * first and second are passed on unchanged. Kind 0 hands them to the kind 2 task, which passes
     * them to drawBitmapToSurface. Kind 1 gives them to decodeScaleRotateSave. Kind 3 uses them as
     * channel mask and buffer size.
     */
    val second: Int

    constructor(
        first: Int,
        second: Int,
        request: TextureRequest,
        loader: () -> Bitmap?,
        callback: (Boolean) -> Unit
    ) {
        kind = 0
        this.source = loader
        this.target = request
        this.extra = callback
        this.first = first
        this.second = second
    }

    constructor(
        request: TextureRequest,
        bitmap: Bitmap?,
        first: Int,
        second: Int,
        callback: (Boolean) -> Unit
    ) {
        kind = 2
        this.target = request
        this.extra = bitmap
        this.first = first
        this.second = second
        this.source = callback
    }

    constructor(
        sourcePath: String,
        targetPath: String,
        first: Int,
        second: Int,
        result: MethodChannel.Result
    ) {
        kind = 1
        this.source = sourcePath
        this.extra = targetPath
        this.first = first
        this.second = second
        this.target = result
    }

    constructor(
        recorder: SpeechRecorder,
        first: Int,
        second: Int,
        outputPath: String,
        result: MethodChannel.Result
    ) {
        kind = 3
        this.source = recorder
        this.first = first
        this.second = second
        this.extra = outputPath
        this.target = result
    }

    override fun run() {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                runCapture(
                    source as () -> Bitmap?,
                    target as TextureRequest,
                    extra as (Boolean) -> Unit,
                    first,
                    second
                )
            }
            1 -> runDecode()
            2 -> runDraw()
            else -> {
                runRecord(
                    source as SpeechRecorder,
                    first,
                    second,
                    extra as String,
                    target as MethodChannel.Result
                )
            }
        }
    }

    private fun runCapture(
        loader: () -> Bitmap?,
        request: TextureRequest,
        callback: (Boolean) -> Unit,
        startedGeneration: Int,
        startedRequest: Int
    ) {
        var bitmap: Bitmap? = null

        // A loader failure leaves bitmap null, so the kind 2 task still runs and reports false.
        runCatching {
            bitmap = loader()
        }

        val posted = ThumbnailHelper.mainHandler.post(
            BackgroundTask(
                request,
                bitmap,
                startedGeneration,
                startedRequest,
                callback
            )
        )

        // post returns false when the main looper is exiting. No kind 2 task will run then, so the
        // bitmap is recycled here and the callback is told false.
        if (!posted) {
            bitmap?.recycle()

            callback.invoke(false)
        }
    }

    private fun runDecode() {
        val sourcePath = source as String
        val targetPath = extra as String
        val withSuccess = target as MethodChannel.Result
        var success = false

        // Any exception leaves success false, and the result is posted either way.
        runCatching {
            success = ThumbnailHelper.decodeScaleRotateSave(
                first,
                second,
                sourcePath,
                targetPath
            )
        }

        ThumbnailHelper.mainHandler.post(
            androidx.camera.camera2.interop.c_2(
                withSuccess,
                success,
                4
            )
        )
    }

    private fun runDraw() {
        val request = target as TextureRequest
        val bitmap = extra as Bitmap?
        @Suppress("UNCHECKED_CAST")
        val callback = source as (Boolean) -> Unit
        val surface = request.slot
        var success = false

        if (bitmap != null) {
            // The request is stale if the slot comes from an older generation or revision, or if
            // another object now sits at slotIndex in pendingRequests. Then nothing is drawn, the
            // bitmap is still recycled and false is reported.
            runCatching {
                // Draw only if the slot is still current for this request.
                if (!surface.released &&
                    surface.generation == ThumbnailHelper.generation &&
                    surface.revision == request.revision &&
                    (ThumbnailHelper.pendingRequests as List<*>).getOrNull(
                        surface.slotIndex
                    ) === surface
                ) {
                    ThumbnailHelper.drawBitmapToSurface(
                        surface,
                        bitmap,
                        first,
                        second
                    )

                    success = true
                }
            }.onFailure {
                bitmap.recycle()

                callback.invoke(false)

                // onFailure is inline, so this return leaves runDraw and skips the second recycle
                // and callback below.
                return
            }
        }

        // The bitmap is recycled whether or not it was drawn, and every path invokes the callback
        // exactly once.
        if (bitmap != null) {
            bitmap.recycle()
        }

        callback.invoke(success)
    }

    private fun runRecord(
        recorder: SpeechRecorder,
        channelMask: Int,
        bufferSize: Int,
        outputPath: String,
        result: MethodChannel.Result
    ) {
        val handler = recorder.handler
        val recording = recorder.recording
        val flushing = recorder.stopping
        var record: AudioRecord? = null

        // runCatching is inline, so the early returns in this block leave runRecord directly; the
        // cleanup below runs only when something threw.
        val failure = runCatching {
            val format = AudioFormat.Builder()
                .setSampleRate(recorder.sampleRate)
                .setChannelMask(channelMask)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()

            val created = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(format)
                .setBufferSizeInBytes(bufferSize)
                .build()

            record = created

            // A record that fails to initialize is released and both flags are cleared. The result
            // is posted without an exception, so the failure cleanup does not run.
            if (created.state != AudioRecord.STATE_INITIALIZED) {
                created.release()
                recording.set(false)
                flushing.set(false)

                handler.post(com.antonkarpenko.ffmpegkit.a_2(8, result))

                return
            }

            val output = File(outputPath)

            output.parentFile?.mkdirs()

            // The file is truncated and given a header with data length 0 before any audio
            // arrives.
            RandomAccessFile(output, "rw").use { file ->
                file.setLength(0L)

                recorder.writeWavHeader(file, 0L)
            }

            // Recording was stopped while the file was being prepared.
            if (!recording.get()) {
                output.delete()
                created.release()

                handler.post(com.antonkarpenko.ffmpegkit.a_2(9, result))

                return
            }

            // Only from here on does the recorder hold the AudioRecord and the file. dataLength,
            // thresholdDb and levelScale are reset to the same fixed starting values for each
            // take.
            recorder.audioRecord = created
            recorder.outputFile = output
            recorder.dataLength = 0L
            recorder.thresholdDb = -62.0
            recorder.levelScale = 2.0

            recorder.enableEffects(created.audioSessionId)

            created.startRecording()

            // Each 16-bit sample takes two bytes. A bufferSize of 3840 gives 1920 shorts and a
            // 3840-byte buffer; an odd size such as 3841 is rounded down to the same 3840.
            val shortBuffer = ShortArray(bufferSize / 2)

            val byteBuffer = ByteArray(shortBuffer.size * 2)

            val thread = Thread(
                com.google.firebase.firestore.core.d_2(
                    output,
                    recorder,
                    created,
                    shortBuffer,
                    byteBuffer,
                    7
                ),
                "SpeechRecorderBridge"
            )

            // The thread is stored on the recorder before it starts, and the result is posted only
            // after start returns.
            recorder.recordThread = thread

            thread.start()

            handler.post(com.antonkarpenko.ffmpegkit.a_2(10, result))
        }.exceptionOrNull()

        // On any exception, the effects and any partly built record are released and the
        // recorder's fields and both flags are reset. The error is then posted with the result.
        if (failure != null) {
            recorder.releaseEffects()

            val releaseTarget = record

            if (releaseTarget != null) {
                try {
                    // Errors from release are ignored, so the failure still reaches the result.
                    releaseTarget.release()
                } catch (ignored: Throwable) {
                }
            }

            recorder.audioRecord = null
            recorder.outputFile = null

            recording.set(false)
            flushing.set(false)

            handler.post(io.sentry.cache.f_2(20, result, failure))
        }
    }
}
