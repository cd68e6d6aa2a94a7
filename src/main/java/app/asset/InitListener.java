/*
 * Receives callbacks from the Ralromex SDK, an image header listener and a countdown config, each
 * tagged with the init attempt token given at construction. onRalromexInit writes the SDK's init
 * result into the shared SafeguardPlugin.state only for the current, unfinished, not yet reported
 * attempt. invoke forwards the token in a JoinChannelRequest, and onImageHeader passes it to
 * FlutterJNI with the header size.
 */
package app.asset;

import android.os.Handler;
import android.os.SystemClock;

import com.ralromex.sdk.RalromexListener;

import app.codec.CountdownConfig;

import events.EventDispatcher;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.image.FlutterImageDecoder;

import media.output.MediaPair;
import media.output.FileThumbnailRequest;
import media.output.FiveFieldBRecord;
import media.output.JoinChannelRequest;

import util.ValueHolder;

/**
 * initToken is the init attempt token checked in onRalromexInit. The other callbacks pass it on
 * unchanged.
 */
public final class InitListener implements RalromexListener, FlutterImageDecoder.HeaderListener, CountdownConfig {
    public final long initToken;

    public InitListener(long j) {
        this.initToken = j;
    }

    @Override
    public void invoke(Object o) {
        MediaPair pair = (MediaPair) o;
        FileThumbnailRequest owner = pair.parent;
        // Only the pair that is currently active on its parent request leads to a notification, so
        // stale pairs are ignored.
        if (pair.equals(owner.active)) {
            ValueHolder holder = owner.listenerHolder;
            if (holder != null) {
                FiveFieldBRecord target = (FiveFieldBRecord) holder.value;
                target.notified = true;
                EventDispatcher dispatcher = target.eventDispatcher;
                Handler handler = dispatcher.handler;
                if (handler != null) {
                    handler.post(new JoinChannelRequest(dispatcher, initToken));
                }
            }
        }
    }

    @Override
    public void onImageHeader(int width, int height) {
        FlutterJNI.b(width, height, initToken);
    }

    @Override
    public void onRalromexInit(int result) {
        long token = this.initToken;
        InitStatus initStatus = SafeguardPlugin.state;
        // Locking the shared status orders this update against InitStatus.complete and the
        // plugin's reads, which run on other threads.
        synchronized (initStatus) {
            if (token == initStatus.token && !initStatus.finished) {
                if (!initStatus.isEnqueued) {
                    initStatus.merchantId = result;
                    initStatus.isEnqueued = true;
                    // If complete(0) already ran, cancelled is true and the attempt finishes here
                    // with this result. Otherwise it stays open, and a later complete(0) finishes
                    // it because isEnqueued is now true.
                    initStatus.finished = initStatus.cancelled;
                }
            }
        }
        SystemClock.elapsedRealtime();
    }

    public InitListener(long token, long startTime) {
        this.initToken = token;
    }
}
