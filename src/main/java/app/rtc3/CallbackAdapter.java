/*
 * Routes one callback argument, by kind, to a WHIP client, an RTC call core or a sign-in handler,
 * and checks each against the request id captured at construction. Kinds 0 and 1 read the argument
 * as a Boolean. Any other kind treats the argument as a result that may hold a failure. invoke
 * always returns Unit, and answers go out through the wrapped callback or through the channel
 * reply that the callback holds.
 */
package app.rtc3;

import io.flutter.plugin.common.BasicMessageChannel;

import org.webrtc.VideoCapturer;

public final class CallbackAdapter implements kotlin.jvm.functions.Function1 {
  public final int kind;
  public final long requestId;
  public final Object target;
  public final kotlin.jvm.functions.Function1 callback;

  public CallbackAdapter(Object target, long requestId, kotlin.jvm.functions.Function1 callback, int kind) {
    this.kind = kind;
    this.target = target;
    this.requestId = requestId;
    this.callback = callback;
  }

  @Override
  public final Object invoke(Object argument) {
    switch (this.kind) {
      case 0: {
        WhipClient whipClient = (WhipClient) this.target;
        com.pedro.encoder.input.video.c_2 resultCallback = (com.pedro.encoder.input.video.c_2) this.callback;
        long requestId = this.requestId;
        boolean booleanValue = ((Boolean) argument).booleanValue();
        VideoCapturer videoCapturer = whipClient.videoCapturer;
        app.webrtc.capture.ExternalVideoCapturer externalCapturer = videoCapturer instanceof app.webrtc.capture.ExternalVideoCapturer ? (app.webrtc.capture.ExternalVideoCapturer) videoCapturer : null;
        // The capturer is handed back only when all three hold: the argument is true, requestId
        // still equals lastRequestId, and the client's capturer is external with a non-null
        // currentToken. For example, a success for request 3 that arrives after lastRequestId has
        // moved to 4 yields null.
        resultCallback.invoke(booleanValue && requestId == whipClient.lastRequestId.get() && (externalCapturer != null ? externalCapturer.currentToken : null) != null ? externalCapturer : null);
        break;
      }
      case 1: {
        app.rtc4.RtcCallCore rtcCallCore = (app.rtc4.RtcCallCore) this.target;
        long requestId = this.requestId;
        com.pedro.encoder.input.video.c_2 resultCallback = (com.pedro.encoder.input.video.c_2) this.callback;
        boolean booleanValue = ((Boolean) argument).booleanValue();
        // Pending video is applied only while the video intent generation still equals requestId,
        // so an outdated answer does not act on a newer intent. The boolean is forwarded either
        // way.
        if (booleanValue && rtcCallCore.getVideoIntentGeneration().get() == requestId) {
          rtcCallCore.applyPendingVideo(null);
        }
        resultCallback.invoke(Boolean.valueOf(booleanValue));
        break;
      }
      default: {
        signin.LongPairCRecord handler = (signin.LongPairCRecord) this.target;
        long requestId = this.requestId;
        io.flutter.plugins.googlesignin.a_2 replyHolder = (io.flutter.plugins.googlesignin.a_2) this.callback;
        core.FailureResult result = new core.FailureResult(argument);
        Object value = result.value;
        // Any value that is not a Failure is taken as a sign-in result and passed on together with
        // the reply holder.
        if (!(value instanceof core.Failure)) {
          handler.handleResult((signin.SignInResult) value, requestId, replyHolder);
        }
        Throwable throwable = core.FailureResult.exceptionOrNull(result.value);
        if (throwable != null) {
          Object failure = kotlin.ResultKt.createFailure(throwable);
          BasicMessageChannel.Reply reply = replyHolder.b;
          Throwable error = core.FailureResult.exceptionOrNull(failure);
          if (error != null) {
            reply.reply(app.util.coroutines.ChannelHelpers.describeThrowable(error));
          } else {
            reply.reply(collections.CollectionUtils.listOfSingle(null));
          }
        }
        return kotlin.Unit.INSTANCE;
      }
    }
    return kotlin.Unit.INSTANCE;
  }

  /**
   * Fixes kind to 0, the WHIP capturer case.
   */
  public CallbackAdapter(WhipClient whipClient, com.pedro.encoder.input.video.c_2 resultCallback, long requestId) {
    this.kind = 0;
    this.target = whipClient;
    this.callback = resultCallback;
    this.requestId = requestId;
  }
}
