/*
 * Creates threads for many unrelated executors, choosing name, daemon flag and priority by the
 * kind code fixed in the constructor. A single factory class serves every pool: newThread switches
 * on kind, kind 0 hands off to TcpStreamSocketJavaBase.createThread, and each other listed kind
 * builds a Thread directly. Any value outside 0 to 16 falls into the default branch.
 */
package com.pedro.common.socket.java;

import java.util.concurrent.ThreadFactory;

import org.apache.tika.concurrent.SimpleThreadPoolExecutor;

import app.asset.InitStatus;
import app.asset.SafeguardPlugin;

public final class NamedThreadFactory implements ThreadFactory {
  public NamedThreadFactory(int arg) {
    this.kind = arg;
  }

  @Override
  public final Thread newThread(Runnable r) {
    switch (kind) {
      case 0: {
        return com.pedro.common.socket.java.TcpStreamSocketJavaBase.createThread(r);
      }
      case 1: {
        // Left non-daemon, like kinds 7, 13, 16 and the default, so a running thread of this kind
        // keeps the JVM from exiting.
        return new Thread(r, "ExoPlayer:AudioTrackReleaseThread");
      }
      case 2: {
        // Touches the plugin state before the thread is created.
        final InitStatus status = SafeguardPlugin.state;
        final Thread t = new Thread(r, "Safeguard-native");
        // Daemon threads do not hold the JVM open, so work still queued on them can be abandoned
        // at shutdown.
        t.setDaemon(true);
        return t;
      }
      case 3: {
        final Thread t = new Thread(r, "photo-asset-io");
        t.setDaemon(true);
        return t;
      }
      case 4: {
        final Thread t = new Thread(r, "photo-asset-prewarm");
        t.setDaemon(true);
        // Lowest priority lets this background prewarm work yield to other threads.
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
      }
      case 5: {
        final Thread t = new Thread(r, "video-editor-control");
        t.setDaemon(true);
        return t;
      }
      case 6: {
        final Thread t = new Thread(r, "video-editor-batch");
        t.setDaemon(true);
        return t;
      }
      case 7: {
        return new Thread(r, "Tika Executor Thread");
      }
      case 8: {
        final Thread t = new Thread(r, "pc-disposer");
        t.setDaemon(true);
        // Setting NORM_PRIORITY explicitly stops the thread from inheriting a raised or lowered
        // priority from the thread that calls newThread.
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
      }
      case 9: {
        final Thread thread = new Thread(r, "UUProcessStats");
        thread.setDaemon(true);
        return thread;
      }
      case 10: {
        final Thread thread = new Thread(r, "uu-sdk-config");
        thread.setDaemon(true);
        return thread;
      }
      case 11: {
        final Thread thread = new Thread(r, "uu-log-export");
        thread.setDaemon(true);
        return thread;
      }
      case 12: {
        final Thread thread = new Thread(r, "UUMusicDecode");
        thread.setDaemon(true);
        return thread;
      }
      case 13: {
        final Thread t = new Thread(r, "InteractiveCall-PC");
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
      }
      case 14: {
        final Thread thread = new Thread(r, "InteractiveSignal-Ping");
        thread.setDaemon(true);
        return thread;
      }
      case 15: {
        final Thread thread = new Thread(r, "InteractiveSignal-Reconnect");
        thread.setDaemon(true);
        return thread;
      }
      case 16: {
        return new Thread(r, "UURtcTextureReturn");
      }
      // Every kind not matched above, including negative values and values over 16, gets this
      // non-daemon thread.
      default: {
        return new Thread(r, "UUExternalI420");
      }
    }
  }

  /**
   * Selects the branch in newThread; it never changes after construction, so one factory always
   * makes the same kind of thread.
   */
  public final int kind;
}
