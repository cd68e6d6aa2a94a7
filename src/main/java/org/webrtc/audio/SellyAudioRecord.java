/*
 * Captures 48 kHz mono 16-bit microphone audio in 10 ms frames and hands each frame to a native
 * session, with a companion clock thread that sends silent frames whenever the microphone is not
 * delivering, so the native side keeps receiving frames on a steady cadence. Each start creates a
 * Session that owns two threads, clock and microphone, which share timing fields, counters and the
 * generation number under the delivery lock. setCaptureEnabled bumps that generation, and the
 * microphone thread then closes its recorder and, if capture is still wanted, opens a new one. The
 * native session handle is released only after both threads have exited. state() reports a
 * consistent snapshot of all of this.
 */
package org.webrtc.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Process;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.webrtc.CalledByNative;
import org.webrtc.ThreadUtils;

final class SellyAudioRecord {
  /**
   * With 480 samples per frame at this rate, each frame covers exactly 10 ms, which matches
   * STEP_NS.
   */
  static final int RATE = 48000;
  static final int SAMPLES = 480;
  private static final long STEP_NS = 10_000_000L;

  public interface CaptureOriginObserver {
    void onFrame(long originNs, boolean shared);
  }

  private final Context context;
  private final boolean hardwareAec;
  private final boolean hardwareNs;
  /**
   * Guards the generation fields, the recorded-frame statistics, systemSilenced and each Session's
   * timing fields. Both threads deliver while holding it, so native deliveries never overlap.
   */
  private final Object delivery = new Object();
  private volatile boolean wanted = true;
  /**
   * Generation counter that every capture attempt is tagged with. An attempt stops as soon as this
   * value no longer matches its tag.
   */
  private volatile long request = 1;
  private volatile long requestNs = System.nanoTime();
  private volatile boolean hardwareActive;
  /**
   * Set to 1 when permission is missing, 2 on a start or capture failure, and 3 when threads fail
   * to join in time or the hardware stays active 2 s after capture was disabled.
   */
  private volatile int error;
  private long recordedFrames;
  private long lastRecordedFrameNs;
  /**
   * Set to -1 when unknown, 0 when the system reports this client as not silenced, and 1 when it
   * reports it as silenced.
   */
  private int systemSilenced = -1;
  private volatile boolean muted;
  private volatile CaptureOriginObserver originObserver;
  private volatile boolean aec;
  private volatile boolean ns;
  private volatile Session session;

  public SellyAudioRecord(Context context, boolean hardwareAec, boolean hardwareNs) {
    this.context = context;
    this.hardwareAec = hardwareAec;
    this.hardwareNs = hardwareNs;
  }

  private boolean hasPermission() {
    return context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  private static native void nativeDeliver(long session, short[] samples, long originNs);

  private static native void nativeDeliverObserved(
      long session, short[] pcm, long originNs, boolean shared, SellyAudioRecord record);

  private static native void nativeReleaseSession(long session);

  /**
   * Turns a shared deadline into the time left, with a floor of 1 ms. For example, with a 2 s
   * deadline and 1.5 s spent joining the first thread, the second thread gets 500 ms instead of a
   * zero or negative wait.
   */
  private static boolean joinUntil(Thread thread, long deadlineNs) {
    long millis = Math.max(1L, (deadlineNs - System.nanoTime()) / 1_000_000L);
    return ThreadUtils.joinUninterruptibly(thread, millis);
  }

  /**
   * If raising the priority is refused, the thread simply keeps its default priority.
   */
  private static void prioritizeAudioThread() {
    try {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    } catch (SecurityException ignored) {
    }
  }

  /**
   * Records the error only while the failing attempt's generation is still current, so a stale
   * failure cannot overwrite the error that setCaptureEnabled cleared.
   */
  private void reportCaptureError(long generation, int value) {
    synchronized (delivery) {
      if (request == generation) error = value;
    }
  }

  @CalledByNative
  public boolean supportsAec() {
    return hardwareAec;
  }

  @CalledByNative
  public boolean supportsNs() {
    return hardwareNs;
  }

  @CalledByNative
  public boolean enableAec(boolean enabled) {
    aec = enabled;
    return !enabled || hardwareAec;
  }

  @CalledByNative
  public boolean enableNs(boolean enabled) {
    ns = enabled;
    return !enabled || hardwareNs;
  }

  @CalledByNative
  public synchronized boolean start(final long sessionHandle) {
    if (!isIdle()) {
      nativeReleaseSession(sessionHandle);
      return false;
    }
    Session next = new Session(sessionHandle);
    synchronized (delivery) {
      session = next;
      recordedFrames = 0L;
      lastRecordedFrameNs = 0L;
      systemSilenced = -1;
    }
    boolean clockStarted = false;
    boolean microphoneStarted = false;
    try {
      next.clock.start();
      clockStarted = true;
      next.microphone.start();
      microphoneStarted = true;
      return true;
    } catch (RuntimeException | Error e) {
      next.running = false;
      error = 2;
      // Each thread that never started still owes one exit to the session.
      if (!clockStarted) next.exited();
      if (!microphoneStarted) next.exited();
      // If the clock thread did start, waking it lets it see running is false, exit, and give up
      // its share of the session.
      LockSupport.unpark(next.clock);
      return false;
    }
  }

  @CalledByNative
  public synchronized boolean stop() {
    Session current = session;
    if (current == null) return true;
    current.running = false;
    LockSupport.unpark(current.clock);
    LockSupport.unpark(current.microphone);
    long deadline = System.nanoTime() + 2_000_000_000L;
    boolean clockDone = joinUntil(current.clock, deadline);
    boolean done = joinUntil(current.microphone, deadline);
    if (!done || !clockDone) error = 3;
    return done && clockDone;
  }

  @CalledByNative
  public synchronized boolean isIdle() {
    return isSessionIdle();
  }

  /**
   * A session is idle once both threads have called exited, which is also when its native handle
   * has been released.
   */
  public boolean isSessionIdle() {
    Session current = session;
    if (current == null) return true;
    return current.remaining.get() == 0;
  }

  /**
   * Starts a new generation: it clears the error and statistics, hands pacing back to the clock
   * right away, and wakes the microphone thread from its 20 ms park. A thread blocked inside a
   * read notices only once that read returns. The returned generation can be matched against
   * state().
   */
  public long setCaptureEnabled(boolean value) {
    synchronized (delivery) {
      wanted = value;
      request++;
      requestNs = System.nanoTime();
      error = 0;
      recordedFrames = 0L;
      lastRecordedFrameNs = 0L;
      systemSilenced = -1;
      if (session != null) {
        session.microphoneDriver = false;
        LockSupport.unpark(session.microphone);
      }
      return request;
    }
  }

  public void setMute(boolean value) {
    muted = value;
  }

  public void setCaptureOriginObserver(CaptureOriginObserver observer) {
    originObserver = observer;
  }

  @CalledByNative
  public void captureOrigin(long originNs, boolean shared) {
    CaptureOriginObserver observer = originObserver;
    if (observer == null) return;
    try {
      observer.onFrame(originNs, shared);
    } catch (RuntimeException | LinkageError e) {
      originObserver = null;
    }
  }

  public SellyAudioDeviceModule.CaptureState state() {
    synchronized (delivery) {
      Session current = session;
      // session.frames counts both silent and microphone deliveries, while recordedFrames counts
      // only frames the microphone read.
      return new SellyAudioDeviceModule.CaptureState(request, wanted, hardwareActive,
          current != null && current.running, error,
          current == null ? 0L : current.frames, recordedFrames,
          lastRecordedFrameNs, systemSilenced);
    }
  }

  public static final class RecordingCallbacks {
    /**
     * A single daemon thread runs every recording callback and refresh in order and does not keep
     * the process alive.
     */
    static final ExecutorService executor =
        Executors.newSingleThreadExecutor(SellyAudioRecord::createCaptureStateThread);

    private RecordingCallbacks() {}
  }

  private static Thread createCaptureStateThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "SellyCaptureState");
    thread.setDaemon(true);
    return thread;
  }

  public final class Session {
    final long nativeSession;
    /**
     * One count per thread; whichever thread exits last releases the native session.
     */
    final AtomicInteger remaining = new AtomicInteger(2);
    final Thread clock =
        new Thread(this::clockLoop, "SellyAudioClock");
    final Thread microphone =
        new Thread(this::microphoneLoop, "SellyMicrophone");
    volatile boolean running = true;
    /**
     * These timing fields and microphoneDriver are read and written only under the delivery lock.
     */
    long lastDeliveryNs;
    long nextSilenceNs;
    long lastMicNs;
    long frames;
    boolean microphoneDriver;

    public Session(long nativeSession) {
      this.nativeSession = nativeSession;
    }

    // Paces delivery: sends silence whenever the microphone is not driving frames.
    public void clockLoop() {
      short[] silence = new short[SAMPLES];
      try {
        prioritizeAudioThread();
        long wake = System.nanoTime();
        while (running) {
          long now = System.nanoTime();
          if (now < wake) {
            // An unpark from stop cuts this wait short, and the loop then re-checks running.
            LockSupport.parkNanos(wake - now);
            continue;
          }
          synchronized (delivery) {
            now = System.nanoTime();
            // If hardware is still active 2 s after capture was turned off, the recorder is
            // treated as stuck.
            if (!wanted && hardwareActive && now - requestNs >= 2_000_000_000L)
              error = 3;
            // Silence goes out when the microphone is not driving, or its last frame is at least
            // 30 ms old, and the silence schedule is due. For example, a microphone frame at 100
            // ms and none after that lets the clock take over at 130 ms.
            if (running && (!microphoneDriver ||
                now - lastMicNs >= 30_000_000L) &&
                now >= nextSilenceNs) {
              microphoneDriver = false;
              // Like microphone frames, the origin is the frame's start, one step before it is
              // handed over.
              long silenceOriginNs = now - STEP_NS;
              deliverObserved(silence, silenceOriginNs, false);
              now = System.nanoTime();
              lastDeliveryNs = now;
              frames++;
              // Advancing by a fixed step keeps the cadence free of drift. When the schedule has
              // fallen behind, as on the first pass when nextSilenceNs is 0, it restarts at now +
              // 10 ms instead of sending a burst of catch-up frames.
              nextSilenceNs += STEP_NS;
              if (nextSilenceNs <= now) nextSilenceNs = now + STEP_NS;
            }
            // While the microphone is driving, the clock still wakes every 10 ms to detect a
            // stall.
            wake = microphoneDriver ? now + STEP_NS : nextSilenceNs;
          }
        }
      } finally {
        // If the clock thread dies, the microphone loop stops too, so both threads release the
        // session.
        running = false;
        LockSupport.unpark(microphone);
        exited();
      }
    }

    public void microphoneLoop() {
      try {
        prioritizeAudioThread();
        // Holds the generation whose attempt failed, so that generation is not retried in a tight
        // loop. A new generation gets a fresh attempt.
        long failed = 0L;
        while (running) {
          long attempt = request;
          if (wanted && failed != attempt) {
            if (!capture(attempt)) failed = attempt;
          } else {
            LockSupport.parkNanos(20_000_000L);
          }
        }
      } finally {
        exited();
      }
    }

    public boolean capture(long generation) {
      final short[] samples = new short[SAMPLES];
      final AudioTimestamp audioTimestamp = new AudioTimestamp();
      // One-element holders let the finally block release whatever was actually created.
      final AudioRecord[] recorderRef = new AudioRecord[1];
      final RecordingObserver[] observerRef = new RecordingObserver[1];
      WebRtcAudioEffects effects = new WebRtcAudioEffects();
      try {
        AudioRecord[] recorder = recorderRef;
        RecordingObserver observer = null;
        if (!hasPermission()) throw new SecurityException("Microphone permission required");
        int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IllegalStateException("Unsupported capture format");
        recorder[0] = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(Math.max(minimum * 2, SAMPLES * 2 * 2)).build();
        effects.setAEC(aec && hardwareAec);
        effects.setNS(ns && hardwareNs);
        effects.enable(recorder[0].getAudioSessionId());
        // Opening the recorder can be slow, so the generation is checked again. If it changed, the
        // attempt ends without recording, and the finally block releases the recorder.
        if (!running || !wanted || request != generation) return true;
        observer = new RecordingObserver(recorder[0], generation);
        observerRef[0] = observer;
        // The observer is registered before recording starts so that the silencing change from
        // starting reaches it. refreshAsync then reads the initial state on the callback thread.
        observer.register();
        recorder[0].startRecording();
        if (recorder[0].getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
          throw new IllegalStateException("Microphone did not start");
        hardwareActive = true;
        observer.refreshAsync();
        long readSamples = 0L;
        while (running && wanted && request == generation) {
          int offset = 0;
          // Blocking reads may return fewer samples than asked for, so reading continues until the
          // frame is full. A partial frame left by a generation change is dropped at the check
          // that follows.
          while (offset < SAMPLES && running && wanted && request == generation) {
            int read = recorder[0].read(samples, offset, SAMPLES - offset, AudioRecord.READ_BLOCKING);
            if (read <= 0) throw new IllegalStateException("Microphone read failed: " + read);
            offset += read;
            readSamples += read;
          }
          if (offset != SAMPLES) break;
          long deliveredNs = System.nanoTime();
          // Fallback origin: the delivery time minus one frame duration.
          long originNs = deliveredNs - STEP_NS;
          // Prefer the hardware timestamp of the frame's first sample when it is plausible.
          if (recorder[0].getTimestamp(audioTimestamp, 0) == 0) {
            // readSamples - SAMPLES is the position of this frame's first sample. For example,
            // after ten frames that is 4320; with a timestamp at position 4000, the origin is 320
            // / 48000 s, about 6.67 ms, after the timestamp's time.
            long predictedNs = audioTimestamp.nanoTime +
                (readSamples - SAMPLES - audioTimestamp.framePosition) *
                    1_000_000_000L / RATE;
            if (predictedNs > 0L && predictedNs <= deliveredNs &&
                deliveredNs - predictedNs < 200_000_000L) {
              originNs = predictedNs;
            }
          }
          synchronized (delivery) {
            // Checking again under the lock stops a superseded generation from delivering after
            // setCaptureEnabled has returned.
            if (!running || !wanted || request != generation) break;
            recordedFrames++;
            lastRecordedFrameNs = deliveredNs;
            lastMicNs = deliveredNs;
            // On taking over from the clock, wait until a full step has passed since its last frame.
            boolean periodicSync = microphoneDriver ||
                deliveredNs - lastDeliveryNs >= STEP_NS;
            microphoneDriver = true;
            // A frame read within a step of the clock's last silence is counted but not delivered.
            // For example, silence at 0 ms and a microphone frame at 4 ms means that frame is
            // skipped, but microphoneDriver is now set, so the next frame is delivered.
            if (periodicSync) {
              // Muting zeroes the frame in place but still delivers it, so the cadence holds.
              if (muted) Arrays.fill(samples, (short) 0);
              // An unknown silencing state (-1) still counts as shared.
              deliverObserved(samples, originNs,
                  !muted && systemSilenced != 1);
              lastDeliveryNs = System.nanoTime();
              // If the clock later takes over, its silence schedule continues from this delivery.
              nextSilenceNs = lastDeliveryNs + STEP_NS;
              frames++;
            }
          }
        }
        return true;
      } catch (SecurityException e) {
        reportCaptureError(generation, 1);
        return false;
      } catch (RuntimeException e) {
        // A generic failure is reported as a permission error if permission was revoked in the
        // meantime.
        reportCaptureError(generation, hasPermission() ? 2 : 1);
        return false;
      } finally {
        RecordingObserver observer = observerRef[0];
        if (observer != null) observer.close();
        AudioRecord recorder = recorderRef[0];
        if (recorder != null) {
          try {
            // stop throws when recording never started, and that case is ignored so the release
            // still happens.
            recorder.stop();
          } catch (IllegalStateException ignored) {
          }
          effects.release();
          recorder.release();
        }
        hardwareActive = false;
        synchronized (delivery) {
          // Clearing microphoneDriver lets the clock send silence at once instead of waiting 30
          // ms. systemSilenced is reset only for the current generation, leaving a newer
          // generation's state alone.
          microphoneDriver = false;
          if (request == generation) systemSilenced = -1;
        }
      }
    }

    public void deliverObserved(short[] pcm, long originNs, boolean shared) {
      // With an observer set, the record itself is passed to native code along with the shared
      // flag.
      if (originObserver == null) nativeDeliver(nativeSession, pcm, originNs);
      else nativeDeliverObserved(nativeSession, pcm, originNs, shared, SellyAudioRecord.this);
    }

    public void exited() {
      // Each thread calls this once from its finally block. start's failure path calls it for any
      // thread that never ran, so the count still reaches zero.
      if (remaining.decrementAndGet() == 0)
        nativeReleaseSession(nativeSession);
    }

    public final class RecordingObserver extends AudioManager.AudioRecordingCallback {
      private final AudioRecord recorder;
      private final long generation;
      /**
       * close clears this so callbacks still queued on the executor do nothing.
       */
      private volatile boolean active = true;
      /**
       * Set only when registration succeeded. If it fails, silencing stays unknown and frames
       * count as shared.
       */
      private boolean registered;

      public RecordingObserver(AudioRecord recorder, long generation) {
        this.recorder = recorder;
        this.generation = generation;
      }

      public void register() {
        try {
          recorder.registerAudioRecordingCallback(RecordingCallbacks.executor, this);
          registered = true;
        } catch (RuntimeException ignored) {
        }
      }

      public void refreshAsync() {
        if (registered) RecordingCallbacks.executor.execute(this::refresh);
      }

      public void close() {
        active = false;
        if (registered) {
          try {
            recorder.unregisterAudioRecordingCallback(this);
          } catch (RuntimeException ignored) {
          }
        }
      }

      @Override
      public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configurations) {
        refresh();
      }

      public void refresh() {
        if (!active) return;
        int activeState = -1;
        try {
          // This local named active exists only inside the try block; the check under the lock
          // below reads the field.
          AudioRecordingConfiguration active = recorder.getActiveRecordingConfiguration();
          // 1 means silenced and 0 means not silenced. It stays -1 when there is no active
          // configuration or the query throws.
          if (active != null) activeState = active.isClientSilenced() ? 1 : 0;
        } catch (RuntimeException ignored) {
        }
        synchronized (delivery) {
          // The value is written only while this observer is open and its session, run and
          // generation are all still current, so a late callback from an older recorder cannot
          // overwrite a newer state.
          if (active && session == Session.this && running && wanted && request == generation)
            systemSilenced = activeState;
        }
      }
    }
  }
}
