/*
 * Holds one WebRTC peer-connection setup together: the factory, its EGL context, the audio device
 * module and a video source provider. The constructor sets only these four. initialized and ready
 * start false, closed starts false and success starts incomplete.
 */
package app.rtc3;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.SellyAudioDeviceModule;

public final class PeerFactoryHolder {
  public final AudioDeviceModule audioModule;
  public final EglBase eglBase;
  public final PeerConnectionFactory factory;
  public boolean initialized;
  public boolean ready;
  public final app.video.VideoSourceProvider videoSource;
  /**
   * AtomicBoolean, so threads can read and flip it without separate locking.
   */
  public final AtomicBoolean closed = new AtomicBoolean(false);
  /**
   * Created incomplete; completing it is left to code that owns this holder.
   */
  public final CompletableFuture success = new CompletableFuture();

  public PeerFactoryHolder(PeerConnectionFactory peerConnectionFactory, EglBase eglBase, SellyAudioDeviceModule sellyAudioDeviceModule, app.video.VideoSourceProvider videoSource) {
    this.factory = peerConnectionFactory;
    this.eglBase = eglBase;
    this.audioModule = sellyAudioDeviceModule;
    this.videoSource = videoSource;
  }
}
