package com.google.firebase.firestore.core

import android.media.AudioRecord
import android.os.SystemClock
import app.media3.MeterUpdateTask
import app.media3.SpeechRecorder
import app.rtc3.WhepClient
import app.rtc3.WhipHelper
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.pow
import org.webrtc.VideoTrack
import render.SwitchableSink

/**
 * Merged runnable of the app (R8 placed it in Firestore's package); [kind] picks the job and
 * casts the five values to its own types.
 *
 * - Kind 7: the speech recorder's capture loop (thread "SpeechRecorderBridge"): [first] is the
 *   WAV file, [second] the [SpeechRecorder], [third] its AudioRecord, [fourth] the short buffer
 *   and [fifth] the byte buffer.
 * - Kind 8: detaches a WHEP player's remote video track from its renderer (the proxy sink when
 *   there is one, else the render target's sink), then logs the success text, or the error text
 *   with the failure.
 */
class d_2(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            7 -> recordLoop(
                first as File,
                second as SpeechRecorder,
                third as AudioRecord,
                fourth as ShortArray,
                fifth as ByteArray,
            )
            8 -> {
                val sinkAdapter = first as SwitchableSink?
                val track = second as VideoTrack
                val client = third as WhepClient
                val successLog = fourth as String
                val errorLog = fifth as String
                try {
                    if (sinkAdapter != null) {
                        track.removeSink(sinkAdapter)
                        sinkAdapter.setSink(null)
                    } else {
                        track.removeSink(client.renderTargetField.videoSink)
                    }
                    WhipHelper.logVerbose("WhepClient", successLog)
                } catch (e: Exception) {
                    WhipHelper.logWarnWithThrowable("WhepClient", errorLog, e)
                }
            }
            else -> throw IllegalStateException("d_2: unknown kind $kind")
        }
    }

    /**
     * Reads PCM while the recorder is recording and appends it, little-endian, after the 44-byte
     * WAV header; [SpeechRecorder.dataLength] counts the 16-bit samples written. Every
     * [SpeechRecorder.intervalMs] a "progress" event (duration, peak dBFS, 0..1 meter level) is
     * posted to the recorder's event sink. The header is finished by the stop task.
     */
    private fun recordLoop(
        output: File,
        recorder: SpeechRecorder,
        record: AudioRecord,
        shorts: ShortArray,
        bytes: ByteArray,
    ) {
        val samplesPerSecond = recorder.sampleRate.toLong() * recorder.channels
        var lastEvent = 0L
        var peak = 0
        try {
            RandomAccessFile(output, "rw").use { file ->
                file.seek(WAV_HEADER_BYTES + recorder.dataLength * 2)
                while (recorder.recording.get()) {
                    // Paused (the pause flag is SpeechRecorder.stopping): the AudioRecord is stopped
                    // until resume, so nothing is read.
                    if (recorder.stopping.get()) {
                        Thread.sleep(PAUSE_POLL_MS)
                        continue
                    }
                    val read = record.read(shorts, 0, shorts.size)
                    if (read <= 0) {
                        // A read error (negative count) ends the capture unless a pause raced the
                        // read; the stop task still runs.
                        if (read < 0 && !recorder.stopping.get()) break
                        continue
                    }
                    for (i in 0 until read) {
                        val sample = shorts[i].toInt()
                        bytes[2 * i] = (sample and 0xFF).toByte()
                        bytes[2 * i + 1] = ((sample shr 8) and 0xFF).toByte()
                        val magnitude = abs(sample)
                        if (magnitude > peak) peak = magnitude
                    }
                    file.write(bytes, 0, read * 2)
                    recorder.dataLength += read.toLong()

                    val now = SystemClock.elapsedRealtime()
                    if (now - lastEvent >= recorder.intervalMs) {
                        lastEvent = now
                        val durationMs =
                            if (samplesPerSecond > 0) (recorder.dataLength * 1000L / samplesPerSecond).toInt() else 0
                        val decibel = SpeechRecorder.amplitudeToDecibels(peak)
                        peak = 0
                        // Levels under the threshold read as silence; above it the 0..1 position is
                        // shaped by levelScale (2.0 squares it, so quiet speech moves the meter less).
                        val threshold = recorder.thresholdDb
                        val linear = if (decibel <= threshold || threshold >= 0.0) 0.0 else (decibel - threshold) / -threshold
                        val meterLevel = linear.coerceIn(0.0, 1.0).pow(recorder.levelScale)
                        recorder.handler.post(MeterUpdateTask(recorder, durationMs, decibel, meterLevel))
                    }
                }
            }
        } finally {
            // The capture ends here, also when a write or the pause sleep fails: the stop and
            // cancel tasks join this thread and only drop their reference to the AudioRecord.
            runCatching { record.stop() }
            runCatching { record.release() }
        }
    }

    private companion object {
        const val WAV_HEADER_BYTES = 44L
        const val PAUSE_POLL_MS = 10L
    }
}
