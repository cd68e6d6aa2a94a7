/*
 * Carries one deferred Flutter reply: the action code chooses what run does with the string and
 * the Result. Actions 0 to 2 call the Ralromex SDK on the plugin's executor thread and post the
 * outcome to the main handler. In those three, a RuntimeException or LinkageError becomes a posted
 * action-3 task that replies with a native_exception error. Action 2 also drives the shared
 * InitStatus by opening an attempt with a fresh token, which both the synchronous return code and
 * the InitListener callback report into. Any other action probes a media file's metadata and hands
 * a set of retrievers to MediaResources.
 */
package app.asset;

import android.media.MediaMetadataRetriever;
import android.os.SystemClock;

import kotlin.collections.MapsKt;

import com.ralromex.sdk.Ralromex;


import io.flutter.plugin.common.MethodChannel;
import io.sentry.cache.f_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.media3.MediaResources;

import kotlin.text.StringsKt;

import kotlin.Pair;

import unnamed.StringFormat;

public final class SafeguardTask implements Runnable {
    /**
     * Chooses the branch in run: 0 is proxy lookup, 1 a network call, 2 init, 3 an error reply,
     * and any other value the media probe.
     */
    public final int action;
    /**
     * Every branch of run answers this Result, either directly or through a posted runnable.
     */
    public final MethodChannel.Result error;
    /**
     * Holds the string the action works on: a group name, method name, appKey, error label or
     * media path.
     */
    public final String mediaPath;

    public SafeguardTask(SafeguardPlugin safeguardPlugin, String str, MethodChannel.Result result, int action) {
        this.action = action;
        this.mediaPath = str;
        this.error = result;
    }

    @Override
    public final void run() {
        int action = this.action;
        int index = 1;
        Map map = null;
        int value = 0;
        switch (action) {
            case 0: {
                String groupName = this.mediaPath;
                MethodChannel.Result result = this.error;
                SystemClock.elapsedRealtime();
                try {
                    StringBuffer targetIp = new StringBuffer();
                    StringBuffer targetPort = new StringBuffer();
                    // The two buffers are handed to the SDK as outputs, and whatever they hold
                    // afterwards, even if empty, goes into the reply.
                    int code = Ralromex.ralromexServerToLocal(groupName, targetIp, targetPort);
                    HashMap response = new HashMap<>();
                    // Every reply value is a String, including the numeric code.
                    response.put("code", String.valueOf(code));
                    response.put("target_ip", targetIp.toString());
                    response.put("target_port", targetPort.toString());
                    targetIp.length();
                    targetPort.length();
                    SystemClock.elapsedRealtime();
                    SafeguardPlugin.mainHandler.post(new f_2(22, result, response));
                } catch (RuntimeException | LinkageError e) {
                    // The failure is posted as an action-3 task labelled resolve, so the error
                    // reply is sent on the main thread.
                    SafeguardPlugin.mainHandler.post(new SafeguardTask("resolve", result));
                }
                return;
            }
            case 1: {
                String methodName = this.mediaPath;
                MethodChannel.Result result = this.error;
                SystemClock.elapsedRealtime();
                try {
                    // value stays 0 on the restartAllServer path, so that call always replies 0
                    // when it does not throw.
                    if ("onNetworkOn".equals(methodName)) {
                        value = Ralromex.ralromexOnNetworkOn();
                    } else {
                        Ralromex.ralromexRestartAllServer();
                    }
                    SystemClock.elapsedRealtime();
                    Integer code = value;
                    SafeguardPlugin.mainHandler.post(new f_2(22, result, code));
                } catch (RuntimeException | LinkageError e) {
                    SafeguardPlugin.mainHandler.post(new SafeguardTask(methodName, result));
                }
                return;
            }
            case 2: {
                String appKey = this.mediaPath;
                MethodChannel.Result result = this.error;
                InitStatus status = SafeguardPlugin.state;
                // A token of 0 means no attempt was started. Real tokens start at 1 because
                // status.token begins at 0 and is incremented before use.
                long token;
                synchronized (status) {
                    // An init already running or already succeeded is not started again
                    if (status.released && (!status.finished || status.merchantId == 0)) {
                        token = 0L;
                    } else {
                        // Worked case: the first call sees released false and opens attempt 1. A
                        // call while attempt 1 is unfinished, or after it finished with 0, replies
                        // 0 and starts nothing. If attempt 1 finished with -2, the next call opens
                        // attempt 2.
                        status.released = true;
                        status.cancelled = false;
                        status.isEnqueued = false;
                        status.finished = false;
                        status.merchantId = -999;
                        // A new token makes complete and onRalromexInit drop late results from
                        // earlier attempts.
                        token = status.token + 1L;
                        status.token = token;
                    }
                }
                // When no attempt is started, the reply is 0 whatever the running attempt later
                // reports.
                if (token == 0L) {
                    synchronized (status) {}
                    Integer code = 0;
                    SafeguardPlugin.mainHandler.post(new f_2(22, result, code));
                } else {
                    long startTime = SystemClock.elapsedRealtime();
                    try {
                        // The listener carries the token, so its later callback can only update
                        // this attempt.
                        int code = Ralromex.ralromexInitWithListener(appKey, new InitListener(token, startTime));
                        // complete and the listener may report in either order. A nonzero code
                        // finishes the attempt here, and a zero code finishes it only once the
                        // listener has also reported.
                        status.complete(code, token);
                        SystemClock.elapsedRealtime();
                        Integer boxedCode = code;
                        // The reply is the synchronous code. The listener's later result is only
                        // visible through getInitializationResult and isInitDone.
                        SafeguardPlugin.mainHandler.post(new f_2(22, result, boxedCode));
                    } catch (RuntimeException | LinkageError e) {
                        InitStatus current = SafeguardPlugin.state;
                        synchronized (current) {
                            // Recording a nonzero code finishes the attempt with merchantId -2,
                            // which lets a later initAsync open a new attempt.
                            current.complete(-2, token);
                        }
                        SafeguardPlugin.mainHandler.post(new SafeguardTask("init", result));
                    }
                }
                return;
            }
            case 3: {
                MethodChannel.Result result = this.error;
                String name = this.mediaPath;
                // This branch runs on the main thread when the catch blocks post it. For example,
                // the label init gives "Safeguard init failed.".
                result.error("native_exception", StringFormat.concat("Safeguard ", name, " failed."), null);
                return;
            }
            default: {
                String str = this.mediaPath;
                MethodChannel.Result result = this.error;
                MediaResources.reset();
                int count = 4;
                // The list collects every retriever opened so far, so the failure paths can
                // release each one.
                ArrayList<MediaMetadataRetriever> arrayList = new ArrayList<>(4);
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(str);
                    arrayList.add(mediaMetadataRetriever);
                    String extractMetadata = mediaMetadataRetriever.extractMetadata(9);
                    long duration;
                    Long parsedDuration;
                    // A missing or unparsable value falls back to 0, which then fails the
                    // positivity check below.
                    if (extractMetadata != null && (parsedDuration = StringsKt.toLongOrNull(extractMetadata)) != null) {
                        duration = parsedDuration;
                    } else {
                        duration = 0L;
                    }
                    String extractMetadata2 = mediaMetadataRetriever.extractMetadata(18);
                    int width;
                    Integer parsedWidth;
                    if (extractMetadata2 != null && (parsedWidth = StringsKt.toIntOrNull(extractMetadata2)) != null) {
                        width = parsedWidth;
                    } else {
                        width = 0;
                    }
                    String extractMetadata3 = mediaMetadataRetriever.extractMetadata(19);
                    if (extractMetadata3 != null) {
                        Integer parsedHeight = StringsKt.toIntOrNull(extractMetadata3);
                        if (parsedHeight != null) {
                            // value, which starts at 0, is reused here as the height.
                            value = parsedHeight;
                        }
                    }
                    // All three values must be positive. Otherwise the one opened retriever is
                    // released and the reply map stays null.
                    if (duration > 0L && width > 0 && value > 0) {
                        // Short clips get fewer additional retrievers on the same source
                        if (duration <= 30000L) {
                            count = 2;
                        }
                        // index starts at 1 because the first retriever is already in the list, so
                        // the list ends with count entries. For example, a duration of 20000 gives
                        // 2 retrievers and 45000 gives 4.
                        for (; index < count; index++) {
                            MediaMetadataRetriever mediaMetadataRetriever2 = new MediaMetadataRetriever();
                            mediaMetadataRetriever2.setDataSource(str);
                            arrayList.add(mediaMetadataRetriever2);
                        }
                        // On success the retrievers are handed to MediaResources and are not
                        // released here.
                        MediaResources.retrievers = arrayList;
                        Pair[] pairs = new Pair[3];
                        // For example, a duration of 45000 is sent as 45.0.
                        Double d = duration / 1000.0d;
                        pairs[0] = new Pair("duration", d);
                        pairs[1] = new Pair("width", Integer.valueOf(width));
                        pairs[2] = new Pair("height", Integer.valueOf(value));
                        map = MapsKt.mapOf(pairs);
                    } else {
                        for (MediaMetadataRetriever retriever : arrayList) {
                            try {
                                retriever.release();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // If setDataSource or any later step throws, each retriever already added is
                    // released and the reply map stays null.
                    for (MediaMetadataRetriever retriever : arrayList) {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // This reply is posted through MediaResources' handler, not through the plugin's.
                MediaResources.mainHandler.post(new f_2(22, result, map));
                return;
            }
        }
    }

    /**
     * Builds the action-3 error reply that the catch blocks in run post to the main thread.
     */
    public SafeguardTask(String name, MethodChannel.Result result) {
        this.action = 3;
        this.error = result;
        this.mediaPath = name;
    }

    public SafeguardTask(String str, MethodChannel.Result result, int action) {
        this.action = action;
        this.mediaPath = str;
        this.error = result;
    }
}
