/*
 * Runs one deferred call for one of several callers, choosing it by kind and passing the stored
 * target, payload and a long generation value. The two constructors differ only in argument order,
 * so callers of either shape build the same four-field task. Kinds 0, 2 and 3 forward to static
 * helpers; kinds 1, 4 and the default do the work inline, and kind 4 checks the generation to drop
 * callbacks meant for an earlier session.
 */
package com.pedro.common.socket.java;

import android.content.res.Configuration;

import app.rtc5.ErrorReporter;

import java.net.Socket;

import kotlin.Unit;

import app.rtc3.ConnectionState2;

public final class SocketDispatchRunnable implements Runnable {
  public SocketDispatchRunnable(Object arg, long j, Object obj2, int arg2) {
    this.kind = arg2;
    this.target = arg;
    this.generation = j;
    this.payload = obj2;
  }

  public SocketDispatchRunnable(Object arg, Object obj2, long j, int arg2) {
    this.kind = arg2;
    this.target = arg;
    this.payload = obj2;
    this.generation = j;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        com.pedro.common.socket.java.TcpStreamSocketJavaBase.runSocketTask((com.pedro.common.socket.java.TcpStreamSocketJavaBase)
            target, generation,
            (Socket) payload);
        break;
      }
      case 1: {
        final source.JoinChannelRequest request = (source.JoinChannelRequest) target;
        final Object obj = payload;
        final long j = generation;
        final player.RecordHolder recordHolder = request.recordHolder;
        final String tag = app.codec.ArrayContainsUtil.TAG;
        final player.TaggedRecord record = recordHolder.record;
        final menu.EventRouter router = record.eventRouter;
        final menu.PluginContextHolder context = router.currentContext();
        // Sends event 26 with the payload and generation to the router's current context; a second
        // event 26 follows only when the payload is still the record's current target, compared by
        // identity.
        router.send(context, 26, new player.TimedEvent(context, obj, j));
        if (record.currentTarget == obj) {
          record.listeners.sendEvent(26, new phases.PhaseKind(10));
          break;
        }
        break;
      }
      case 2: {
        io.sentry.android.core.AppComponentsBreadcrumbsIntegration.handleConfigurationChange((io.sentry.android.core.AppComponentsBreadcrumbsIntegration)
            target, generation,
            (Configuration) payload);
        break;
      }
      case 3: {
        io.sentry.android.replay.capture.BufferCaptureStrategy.runCapture((io.sentry.android.replay.capture.BufferCaptureStrategy)
            target, (functions.CaptureCallback) payload, generation);
        break;
      }
      case 4: {
        final rtc.RtcSession rtcSession = (rtc.RtcSession) target;
        final functions.DelegateCallback callback = (functions.DelegateCallback) payload;
        final long j = generation;
        ErrorReporter delegateToNotify;
        // Reads listener, generation and state together under the session lock so they agree; the
        // callback itself runs after the lock is released.
        synchronized (rtcSession.lock) {
          delegateToNotify = rtcSession.listener;
          // Example: the session holds generation 5 and this task carries 4, so the listener is
          // dropped and nothing runs; the same happens when state is neither STARTING nor ACTIVE.
          if (rtcSession.generation != j
              || (rtcSession.state != ConnectionState2.STARTING && rtcSession.state != ConnectionState2.ACTIVE)) {
            delegateToNotify = null;
          }
        }
        if (delegateToNotify != null) {
          Object result;
          // A throwing callback is wrapped as a Kotlin Result failure and its message logged, so
          // the error does not propagate out of run.
          try {
            callback.invoke(delegateToNotify);
            result = Unit.INSTANCE;
          } catch (final Throwable t) {
            result = kotlin.ResultKt.createFailure(t);
          }
          final Throwable throwable = results.FailureResult.exceptionOrNull(result);
          if (throwable != null) {
            util.Logger2.logError("RTC delegate callback failed: ",
                throwable.getMessage(), "UURTCSession");
          }
          break;
        }
        break;
      }
      default: {
        final signal.RtcClient client = (signal.RtcClient) target;
        final String s = (String) payload;
        final long j = generation;
        final app.bridge2.DelegatingAdapter delegatingAdapter = client.adapter;
        // Without an adapter the message is dropped; otherwise the string and generation are
        // posted to the adapter's delegate session.
        if (delegatingAdapter != null) {
          rtc.RtcSession.postWithGeneration((rtc.RtcSession) delegatingAdapter.delegate,
              new io.flutter.plugins.webviewflutter.GenerationMessage(s, j));
          break;
        }
        break;
      }
    }
  }

  /**
   * Passed through to the target; kind 4 compares it with the session's current generation to skip
   * stale work.
   */
  public final long generation;
  /**
   * Picks the branch in run; any value other than 0 to 4 takes the default, which casts target to
   * RtcClient.
   */
  public final int kind;
  public final Object payload;
  public final Object target;
}
