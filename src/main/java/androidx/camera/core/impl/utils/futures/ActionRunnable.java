/*
 * A single Runnable type that stores an object, a View or value, an extra object and a boolean,
 * and on run picks one of four actions by its kind number. The first and third constructors fix
 * kind at 0 and 1. The View constructor takes kind from its caller, and run sends kind 2 to
 * WebViewClientProxyApi.WebViewClientImpl.j and every other value to PixelCopyStrategy.e. The four
 * generic fields mean different things for each kind, so each case casts them back to the types
 * its constructor accepted.
 */
package androidx.camera.core.impl.utils.futures;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.view.View;
import android.webkit.WebView;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import fe.b_2;

import app.call.webrtc.g0_2;

import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;
import io.sentry.android.replay.screenshot.PixelCopyStrategy;
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode;

import app.task.f_2;
import app.task.i_2;
import app.task.j_2;

public final class ActionRunnable implements Runnable {
    public final boolean flag;
    /**
     * Selects the branch in run and must match the constructor that filled the other fields,
     * because each case's casts assume that pairing.
     */
    public final int kind;
    public final Object metrics;
    public final Object session;
    public final Object target;

    public ActionRunnable(CallbackToFutureAdapter.Completer completer, Object value, boolean flag, b_2 listenableFuture) {
        this.kind = 0;
        this.target = completer;
        this.metrics = value;
        this.flag = flag;
        this.session = listenableFuture;
    }

    public ActionRunnable(Object target, View view, Object extra, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.metrics = view;
        this.session = extra;
        this.flag = flag;
    }

    /**
     * For kind 1, target holds the Context, metrics holds the g0_2 record and session holds the
     * j_2 object.
     */
    public ActionRunnable(Context context, boolean flag, g0_2 taggedRecord, j_2 clusterManager) {
        this.kind = 1;
        this.target = context;
        this.flag = flag;
        this.metrics = taggedRecord;
        this.session = clusterManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Futures.h((CallbackToFutureAdapter.Completer) this.target, this.metrics, this.flag, (b_2) this.session);
                return;
            case 1:
                Context context = (Context) this.target;
                boolean enabled = this.flag;
                g0_2 taggedRecord = (g0_2) this.metrics;
                j_2 clusterManager = (j_2) this.session;
                i_2 listener = i_2.g(context);
                // When i_2.g yields null, the method passes the message to e3.a_2.s and stops, so
                // neither the record nor clusterManager is touched.
                if (listener == null) {
                    e3.a_2.s("MediaMetricsService unavailable.");
                    return;
                }
                // Only when flag is true is the listener handed to a on the f field of the
                // record's u holder, and this happens before the session id is read.
                if (enabled) {
                    f_2 holder = taggedRecord.u;
                    holder.f.a(listener);
                }
                LogSessionId sessionId = listener.i();
                // Reading clusterManager.b and calling e on it both happen under clusterManager's
                // lock, so other code synchronized on that object cannot run between them.
                synchronized (clusterManager) {
                    i1.c_2 callError = clusterManager.b;
                    callError.e(sessionId);
                }
                return;
            case 2:
                WebViewClientProxyApi.WebViewClientImpl.j((WebViewClientProxyApi.WebViewClientImpl) this.target, (WebView) this.metrics, (String) this.session, this.flag);
                return;
            default:
                PixelCopyStrategy.e((PixelCopyStrategy) this.target, (View) this.metrics, (ViewHierarchyNode) this.session, this.flag);
                return;
        }
    }
}
