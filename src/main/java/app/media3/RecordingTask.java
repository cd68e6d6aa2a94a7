package app.media3;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.RandomAccessFile;

import callbacks.RecordingResultPost;

/** Stops recording on a background thread, then replies on the main thread. */
public final class RecordingTask implements Runnable {
    public final int mode;
    public final SpeechRecorder recorder;
    public final File file;
    public final MethodChannel.Result result;

    public RecordingTask(SpeechRecorder recorder,
                         File file,
                         MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.recorder = recorder;
        this.file = file;
        this.result = result;
    }

    @Override
    public void run() {
        // Mode 0 cancels and discards the take; any other value stops and keeps the file.
        switch (mode) {
            case 0:
                cancelRecording();
                return;
            default:
                stopRecording();
        }
    }

    // Cancel: join the record thread, drop state, delete the partial file, acknowledge.
    private void cancelRecording() {
        // Await the capture loop for a bounded time.
        try {
            Thread recordThread = recorder.recordThread;
            if (recordThread != null) {
                // Wait at most 700 ms for the capture thread; after that the task goes on even if
                // the thread is still alive.
                recordThread.join(700L);
            }
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
        recorder.releaseEffects();
        recorder.recordThread = null;
        recorder.outputFile = null;
        recorder.audioRecord = null;

        if (file != null) {
            file.delete();
        }
        if (result != null) {
            // handler runs on the main looper, so the reply reaches Flutter on the platform
            // thread.
            recorder.handler.post(new com.antonkarpenko.ffmpegkit.a_2(7, result));
        }
    }

    // Stop: write the WAV header, drop state, and reply with the recorded file.
    private void stopRecording() {
        try {
            Thread recordThread = recorder.recordThread;
            if (recordThread != null) {
                recordThread.join(700L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        long dataSize = recorder.dataLength;
        // dataLength counts 16-bit samples: 88,200 samples at 44,100 Hz mono give 2000 ms. Throws
        // ArithmeticException if sampleRate * channels is 0.
        int durationMs = (int) ((dataSize * 1000L) / (long) (recorder.sampleRate * recorder.channels));

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Two bytes per 16-bit sample, so the data chunk is twice the sample count.
            recorder.writeWavHeader(raf, 2L * dataSize);
        } catch (Throwable ignored) {
            // A failed header write does not stop the result from being posted.
        }

        recorder.releaseEffects();
        recorder.recordThread = null;
        recorder.outputFile = null;
        recorder.audioRecord = null;

        recorder.handler.post(new RecordingResultPost(result, file, durationMs, 6));
    }
}
