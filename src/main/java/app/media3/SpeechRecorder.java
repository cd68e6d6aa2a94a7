/*
 * Holds the state of a WAV speech recorder that RecordingTask and EventStreamHandler read and
 * change directly: capture settings, the AudioRecord, the capture thread, the output file, the
 * event sink and up to three platform audio effects. enableEffects attaches noise suppression,
 * gain control and echo cancellation to an audio session, and releaseEffects frees them. After
 * joining the capture thread, RecordingTask calls releaseEffects, may write the header with
 * writeWavHeader, and nulls the audio fields. cancel resets both flags before starting that task
 * on a new thread, and replies come back through the main-looper handler.
 */
package app.media3;

import android.content.Context;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * WAV speech recorder using the platform noise suppression, gain control and echo cancellation effects.
 */
public final class SpeechRecorder {
    public final Context context;
    /**
     * Bound to the main looper, so the runnables RecordingTask posts here run on the main thread.
     */
    public final Handler handler;
    /**
     * Atomic flags; cancel resets both to false on the calling thread before its worker starts.
     */
    public final AtomicBoolean recording;
    public final AtomicBoolean stopping;

    public int sampleRate;
    public int channels;
    public long intervalMs;
    public double thresholdDb;
    public double levelScale;

    public AudioRecord audioRecord;
    public Thread recordThread;
    public File outputFile;
    public EventChannel.EventSink eventSink;
    public NoiseSuppressor noiseSuppressor;
    public AutomaticGainControl gainControl;
    public AcousticEchoCanceler echoCanceler;

    /**
     * Divided by sampleRate times channels to get the duration in ms: with the 44100 Hz mono
     * defaults, 88200 gives 88200*1000/44100 = 2000 ms.
     */
    public long dataLength;

    public SpeechRecorder(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.recording = new AtomicBoolean(false);
        this.stopping = new AtomicBoolean(false);
        this.sampleRate = 44_100;
        this.channels = 1;
        this.intervalMs = 50L;
        this.thresholdDb = -62.0;
        this.levelScale = 2.0;
    }

    /**
     * Releases any existing effects first, so a second call does not keep the earlier ones. Each
     * effect is created only if the device reports it available, and a failure in one leaves only
     * that field null without stopping the other two.
     */
    public void enableEffects(int audioSessionId) {
        releaseEffects();
        try {
            this.noiseSuppressor = NoiseSuppressor.isAvailable()
                    ? NoiseSuppressor.create(audioSessionId)
                    : null;
            NoiseSuppressor noiseSuppressor = this.noiseSuppressor;
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        } catch (Throwable ignored) {
            this.noiseSuppressor = null;
        }
        try {
            this.gainControl = AutomaticGainControl.isAvailable()
                    ? AutomaticGainControl.create(audioSessionId)
                    : null;
            AutomaticGainControl gainControl = this.gainControl;
            if (gainControl != null) {
                gainControl.setEnabled(true);
            }
        } catch (Throwable ignored) {
            this.gainControl = null;
        }
        try {
            this.echoCanceler = AcousticEchoCanceler.isAvailable()
                    ? AcousticEchoCanceler.create(audioSessionId)
                    : null;
            AcousticEchoCanceler echoCanceler = this.echoCanceler;
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
            }
        } catch (Throwable ignored) {
            this.echoCanceler = null;
        }
    }

    /**
     * Each release has its own try, so one failing effect does not block the others. All three
     * fields are nulled afterward, and a second call finds nulls and does nothing.
     */
    public void releaseEffects() {
        try {
            AudioEffect noiseSuppressor = this.noiseSuppressor;
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
            }
        } catch (Throwable ignored) {
        }
        try {
            AudioEffect gainControl = this.gainControl;
            if (gainControl != null) {
                gainControl.release();
            }
        } catch (Throwable ignored) {
        }
        try {
            AudioEffect echoCanceler = this.echoCanceler;
            if (echoCanceler != null) {
                echoCanceler.release();
            }
        } catch (Throwable ignored) {
        }
        this.noiseSuppressor = null;
        this.gainControl = null;
        this.echoCanceler = null;
    }

    /**
     * Writes the 44-byte PCM header for 16-bit samples, where dataLength is the data chunk's byte
     * count and the RIFF size is 36 plus it. With 44100 Hz mono, byteRate is 88200 and blockAlign
     * is 2.
     */
    public void writeWavHeader(RandomAccessFile randomAccessFile, long dataLength) throws IOException {
        int bitsPerSample = 16;
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        // Seeking to 0 puts the header at the file start wherever the pointer was, and writing in
        // place does not truncate what follows.
        randomAccessFile.seek(0L);
        randomAccessFile.writeBytes("RIFF");
        writeInt32LE(randomAccessFile, (int) (36 + dataLength));
        randomAccessFile.writeBytes("WAVE");
        randomAccessFile.writeBytes("fmt ");
        // The fmt chunk is 16 bytes long, and format 1 means PCM.
        writeInt32LE(randomAccessFile, 16);
        writeInt16LE(randomAccessFile, 1);
        writeInt16LE(randomAccessFile, channels);
        writeInt32LE(randomAccessFile, sampleRate);
        writeInt32LE(randomAccessFile, byteRate);
        writeInt16LE(randomAccessFile, blockAlign);
        writeInt16LE(randomAccessFile, bitsPerSample);
        randomAccessFile.writeBytes("data");
        writeInt32LE(randomAccessFile, (int) dataLength);
    }

    /**
     * Low byte first, as RIFF requires: 88200 (0x00015888) is written as 88 58 01 00.
     */
    public static void writeInt32LE(RandomAccessFile randomAccessFile, int value) throws IOException {
        randomAccessFile.write(value & 0xFF);
        randomAccessFile.write((value >> 8) & 0xFF);
        randomAccessFile.write((value >> 16) & 0xFF);
        randomAccessFile.write((value >> 24) & 0xFF);
    }

    /**
     * Only the low 16 bits of value are written, low byte first.
     */
    public static void writeInt16LE(RandomAccessFile randomAccessFile, int value) throws IOException {
        randomAccessFile.write(value & 0xFF);
        randomAccessFile.write((value >> 8) & 0xFF);
    }

    // Converts a 16-bit amplitude to dBFS, clamped to [-80, 0].
    public static double amplitudeToDecibels(Number amplitudeValue) {
        double amplitude = amplitudeValue.doubleValue();
        // Values at or below 1 return the floor at once, which also keeps zero and negatives away
        // from log10.
        if (amplitude <= 1.0) {
            return -80.0;
        }
        // 3277 gives about 20*log10(0.1) = -20 dB, and 32767 gives 0.
        return Math.max(-80.0, Math.min(0.0, 20.0 * Math.log10(amplitude / 32767.0)));
    }

    /**
     * Reads outputFile before starting the worker because the worker nulls it. Mode 0 selects the
     * cancel path, so the join of up to 700 ms, the effect release and the file deletion run off
     * the caller's thread.
     */
    public void cancel(MethodChannel.Result result) {
        File tempFile = outputFile;
        recording.set(false);
        stopping.set(false);
        new Thread(new RecordingTask(this, tempFile, result, 0), "SpeechRecorderBridgeCancel").start();
    }
}
