/*
 * Runs one queued callback for one of many owners, picking the work by kind. Most kinds forward
 * target to a static runQueued helper on the owner's type, while kinds 8 to 18 do their work
 * inline. The general constructor accepts any kind; the two others fix kind at 17 or 18 with a
 * LensRequestMessage or EventTask target. A kind outside the listed cases runs the
 * MetricsBatchProcessor branch, so target must match the kind or the cast fails.
 */
package com.pedro.encoder.input.audio;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bumptech.glide.request.FutureTarget;

import java.util.Locale;

public final class CallbackDispatcher implements Runnable {
  public CallbackDispatcher(Object arg, int i) {
    this.kind = i;
    this.target = arg;
  }

  /**
   * Builds a kind 18 task whose target is the event task.
   */
  public CallbackDispatcher(player.LensRequestMessage lensRequestMessage,
      player.EventTask task) {
    this.kind = 18;
    this.target = task;
  }

  /**
   * Builds a kind 17 task whose target is the lens request message.
   */
  public CallbackDispatcher(player.LensRequestMessage lensRequestMessage, int arg) {
    this.kind = 17;
    this.target = lensRequestMessage;
  }

  @Override
  public final void run() {
    final int kind = this.kind;
    final Object target = this.target;
    switch (kind) {
      case 0: {
        AmplitudeEffect.runQueued((AmplitudeEffect) target);
        break;
      }
      case 1: {
        MicrophoneManager.runQueued((MicrophoneManager) target);
        break;
      }
      case 2: {
        com.pedro.encoder.input.decoder.BaseDecoder.runQueued((com.pedro.encoder.input.decoder.BaseDecoder) target);
        break;
      }
      case 3: {
        com.pedro.encoder.input.gl.render.filters.AndroidViewFilterRender.runQueued((com.pedro.encoder.input.gl.render.filters.AndroidViewFilterRender) target);
        break;
      }
      case 4: {
        com.pedro.encoder.input.gl.render.filters.object.SurfaceFilterRender.runQueued((com.pedro.encoder.input.gl.render.filters.object.SurfaceFilterRender) target);
        break;
      }
      case 5: {
        com.pedro.rtmp.utils.socket.TcpTunneledSocket.runQueued((com.pedro.rtmp.utils.socket.TcpTunneledSocket) target);
        break;
      }
      case 6: {
        com.tencent.vod.flutter.player.render.gl.FTXEGLRender.runQueued((com.tencent.vod.flutter.player.render.gl.FTXEGLRender) target);
        break;
      }
      case 7: {
        ((com.google.android.material.carousel.CarouselLayoutManager) target).runQueued();
        break;
      }
      case 8: {
        final media.SevenFieldRecord sevenFieldRecord = (media.SevenFieldRecord) target;
        final network.MenuItemPopup popup = (network.MenuItemPopup) sevenFieldRecord.listenerRef.get();
        // When the listener reference yields null the whole network update is skipped.
        if (popup == null) {
          break;
        }
        final int networkType = sevenFieldRecord.monitor.currentType();
        final network.MenuPopup menuPopup = popup.menuPopup;
        // All reads and writes of the popup's network state happen while holding its monitor.
        synchronized (menuPopup) {
          final int previousType = menuPopup.networkType;
          // Updates only when no type was recorded yet (0) or resets are allowed; otherwise the
          // stored type stays as it was.
          if (previousType == 0 || menuPopup.allowReset) {
            // The same type with a known country code means nothing changed, so nothing is
            // recomputed or reported.
            if (previousType == networkType && menuPopup.countryCode != null) {
              break;
            } else {
              menuPopup.networkType = networkType;
              // Types 1, 0 and 8 store the new type but skip the country lookup, estimate, report
              // and counter reset below.
              if (networkType == 1 || networkType == 0 || networkType == 8) {
                break;
              }
              // The country code is resolved once: the network country ISO from TelephonyManager
              // when non-empty, otherwise the default locale's country, then normalized.
              if (menuPopup.countryCode == null) {
                final Context context = menuPopup.context;
                final String tag = app.codec.ArrayContainsUtil.TAG;
                final TelephonyManager telephonyManager = (context == null)
                    ? null
                    : ((TelephonyManager) context.getSystemService("phone"));
                final String networkCountryIso = (telephonyManager != null)
                    ? telephonyManager.getNetworkCountryIso()
                    : null;
                menuPopup.countryCode = text.CountryCodes.normalize(!TextUtils.isEmpty(networkCountryIso)
                    ? networkCountryIso
                    : Locale.getDefault().getCountry());
              }
              menuPopup.estimate = menuPopup.estimateFor(networkType);
              menuPopup.clock.getClass();
              final long elapsedRealtime = SystemClock.elapsedRealtime();
              // Reports elapsed time only while activeCount is positive, else 0. Example:
              // startTime 1000, now 4500, activeCount 1 gives 3500 ms with the accumulated bytes
              // and new estimate; the int cast wraps once the gap passes about 24.8 days.
              menuPopup.report((menuPopup.activeCount > 0) ? ((int) (elapsedRealtime - menuPopup.startTime)) : 0, menuPopup.bytes, menuPopup.estimate);
              // Restarts the measurement window from now, so the next report covers only time and
              // bytes after this type change.
              menuPopup.startTime = elapsedRealtime;
              menuPopup.bytes = 0L;
              menuPopup.totalBytes = 0L;
              menuPopup.totalTime = 0L;
              final network.DispatchHolder samples = menuPopup.samples;
              // Empties the sample holder: no entries, nextIndex back to -1, count and total
              // zeroed.
              samples.entries.clear();
              samples.nextIndex = -1;
              samples.count = 0;
              samples.total = 0;
              break;
            }
          }
        }
        return;
      }
      case 9: {
        ((source.PendingRelease) target).callback.fire();
        break;
      }
      case 10: {
        ((source.RefCounter) target).pendingCount--;
        break;
      }
      case 11: {
        source.DownsampleTask.runQueued((source.DownsampleTask) target);
        break;
      }
      case 12: {
        final callbacks.CounterKind counterKind = (callbacks.CounterKind) target;
        final Runnable pending = counterKind.pending;
        // Runs the pending task once and clears it, so a repeat dispatch does nothing; if run
        // throws, pending stays set.
        if (pending != null) {
          pending.run();
          counterKind.pending = null;
          break;
        }
        break;
      }
      case 13: {
        callbacks.LayerKind.runQueued((callbacks.LayerKind) target);
        break;
      }
      case 14: {
        final call.CallError callError = ((call.CallSession) target).callError;
        if (!callError.needsReset()) {
          break;
        }
        callError.reset();
        break;
      }
      case 15: {
        final FutureTarget futureTarget = (FutureTarget) target;
        // A cancelled target is not waited on; otherwise get blocks until the Glide future
        // finishes and any exception is reported, not rethrown.
        if (!futureTarget.isCancelled()) {
          try {
            futureTarget.get();
            break;
          } catch (final Exception ex) {
            errors.ExceptionReporter.report(ex);
            break;
          }
        }
        break;
      }
      case 16: {
        final player.TaggedRecord record = (player.TaggedRecord) target;
        final media.SessionIdHolder holder = record.sessionIdHolder;
        final Context context = record.context;
        final String tag = app.codec.ArrayContainsUtil.TAG;
        int sessionId;
        // generateAudioSessionId returns -1 (AudioManager.ERROR) when no id is available, which is
        // stored as 0.
        if ((sessionId = helpers.ToastHelper.audioManager(context).generateAudioSessionId()) == -1) {
          sessionId = 0;
        }
        final Integer boxedSessionId = Integer.valueOf(sessionId);
        holder.sessionId = boxedSessionId;
        final media.SessionIdUpdate update = new media.SessionIdUpdate(holder,
            boxedSessionId, 0);
        final media.LooperHandler looperHandler = (media.LooperHandler) holder.handler;
        // The update is posted only while the handler's looper thread is alive; otherwise the
        // holder keeps the new id but no SessionIdUpdate is delivered.
        if (looperHandler.androidHandler.getLooper().getThread().isAlive()) {
          looperHandler.post(update);
          break;
        }
        break;
      }
      case 17: {
        final menu.EventRouter router = ((player.LensRequestMessage) target).eventRouter;
        router.send(router.defaultContext(), 1034, new menu.IndexedEvent(9));
        break;
      }
      case 18: {
        final player.EventTask task = (player.EventTask) target;
        try {
          // Empty block: waits until no other thread holds the task's lock.
          synchronized (task) {
          }
          try {
            // complete(true) runs in finally whether or not the handler throws; a
            // DeliveryException is logged and rethrown wrapped in RuntimeException.
            task.receiver.handleMessage(task.messageType, task.messagePayload);
          } finally {
            task.complete(true);
          }
        } catch (final player.DeliveryException e2) {
          media.ErrorLog.error("Unexpected error delivering message on external thread.", e2);
          throw new RuntimeException(e2);
        }
        break;
      }
      case 19: {
        io.flutter.plugin.platform.PlatformViewsController.runQueued((io.flutter.plugin.platform.PlatformViewsController) target);
        break;
      }
      case 20: {
        io.flutter.plugins.firebase.firestore.streamhandler.SnapshotsInSyncStreamHandler.runQueued((io.flutter.plugin.common.EventChannel.EventSink) target);
        break;
      }
      case 21: {
        io.flutter.plugins.videoplayer.ExoPlayerEventListener.runQueued((io.flutter.plugins.videoplayer.ExoPlayerEventListener) target);
        break;
      }
      case 22: {
        io.sentry.android.core.anr.AnrProfilingIntegration.runQueued((io.sentry.android.core.anr.AnrProfilingIntegration) target);
        break;
      }
      case 23: {
        io.sentry.android.core.internal.modules.AssetsModulesLoader.runQueued((io.sentry.android.core.internal.modules.AssetsModulesLoader) target);
        break;
      }
      case 24: {
        io.sentry.android.ndk.NdkScopeObserver.runQueued((io.sentry.android.ndk.NdkScopeObserver) target);
        break;
      }
      case 25: {
        io.sentry.android.replay.ReplayIntegration.runQueued((io.sentry.android.replay.ReplayIntegration) target);
        break;
      }
      case 26: {
        ((io.sentry.android.replay.RootViewsSpy.Companion) null).runQueued((io.sentry.android.replay.RootViewsSpy) target);
        break;
      }
      case 27: {
        io.sentry.android.replay.screenshot.PixelCopyStrategy.runQueued((io.sentry.android.replay.screenshot.PixelCopyStrategy) target);
        break;
      }
      case 28: {
        io.sentry.logger.LoggerBatchProcessor.runQueued((io.sentry.logger.LoggerBatchProcessor) target);
        break;
      }
      // Every kind below 0 or above 28 lands here, and target must then be a
      // MetricsBatchProcessor.
      default: {
        io.sentry.metrics.MetricsBatchProcessor.runQueued((io.sentry.metrics.MetricsBatchProcessor) target);
        break;
      }
    }
  }

  /**
   * Selects the branch in run; fixed at construction.
   */
  public final int kind;
  public final Object target;
}
