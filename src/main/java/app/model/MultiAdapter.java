/*
 * Multi-role adapter whose constructor fixes a kind and reuses the payload, delegate and shutdown
 * fields for that role. As a transport listener (kind 0) it logs and posts state changes for a
 * SignalKind/TrendKind pair onto the sync context. As a subscriber wrapper (kind 2) it runs a
 * handler on subscription and gates later signals on shutdown. As a codec factory (kind 4) it
 * builds configured codec adapters from two thread suppliers, and kind 6 renders a UUID with
 * optional hex bytes. Transport termination requires a prior shutdownWith, which sets the shutdown
 * flag.
 */
package app.model;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Trace;
import android.view.Surface;

import app.core4.DelegatingHandler;
import app.core4.OperationAdapter;
import app.error.NetSupport;
import disposable.Disposable;
import encoding.LogTags;
import internals.EmptyDisposable;
import media.MediaHost;
import mediacodec.AsyncBufferEnqueuer;
import mediacodec.BufferEnqueuer;
import mediacodec.CodecAdapter;
import mediacodec.CodecAdapterFactory;
import mediacodec.CodecInfo;
import mediacodec.CodecListener;
import mediacodec.HandlerThreadSupplier;
import plugins.ErrorHooks;
import reactive.Subscriber;
import rpc.ChannelLogger;
import rpc.Status;
import rpc.SubchannelRef;
import subtitle.MediaSupport;
import tasks.PeerConnectionTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

public final class MultiAdapter
	implements TransportListener, Subscriber, CodecAdapterFactory {
    public final int kind;

    public Object payload;
    public Object delegate;

    public boolean shutdown;

    @Override
    public void onSubscribe(Disposable d) {
        // Used as the kind-2 wrapper: payload is the handler, delegate the downstream subscriber.
        Subscriber subscriber = (Subscriber) this.delegate;
        try {
            ((DelegatingHandler) this.payload).accept(d);
        } catch (Throwable e) {
            // On a non-fatal failure, upstream is disposed and downstream still gets an
            // onSubscribe, with an empty disposable, before onError; the shutdown flag then routes
            // later errors to ErrorHooks and drops successes.
            ErrorHooks.throwIfFatal(e);
            this.shutdown = true;
            d.dispose();
            subscriber.onSubscribe(EmptyDisposable.INSTANCE);
            subscriber.onError(e);
            return;
        }
        subscriber.onSubscribe(d);
    }

    @Override
    public CodecAdapter createCodec(PeerConnectionTask config) throws IOException {
        MediaCodec codec;
        codec = null;
        CodecAdapter adapter = null;
        String codecName = ((CodecInfo) config.codecInfo).name;
        try {
            Trace.beginSection("createCodec:" + codecName);
            codec = MediaCodec.createByCodecName(codecName);
            int i = 0;
            BufferEnqueuer enqueuer;
            // shutdown is set true by the kind-4 constructor; with it on SDK 36 or later the
            // OperationAdapter enqueuer is used and flag 4 is passed to configure, otherwise
            // buffers are queued asynchronously on the payload supplier's thread.
            if (this.shutdown && Build.VERSION.SDK_INT >= 36) {
                enqueuer = new OperationAdapter(codec, 1);
                i = 4;
            } else {
                enqueuer = new AsyncBufferEnqueuer(codec, (HandlerThread) ((HandlerThreadSupplier) this.payload).get());
            }
            adapter = new CodecAdapter(codec, (HandlerThread) ((HandlerThreadSupplier) this.delegate).get(), enqueuer, (CodecListener) config.listener);
            Trace.endSection();
            Surface surface = (Surface) config.surface;
            // Without an output surface, request a detached surface where supported.
            if (surface == null && ((CodecInfo) config.codecInfo).detachedSurfaceSupported && Build.VERSION.SDK_INT >= 35) {
                // Flags combine: a surfaceless codec on SDK 36 with detached-surface support gets
                // 4 | 8 = 12.
                i |= 8;
            }
            CodecAdapter.configure(adapter, (MediaFormat) config.mediaFormat, surface, (MediaCrypto) config.mediaCrypto, i);
            return adapter;
        } catch (Exception e) {
            // Release whichever object owns the codec, the adapter once built or else the raw
            // MediaCodec, then rethrow.
            if (adapter == null) {
                if (codec != null) {
                    codec.release();
                }
            } else {
                adapter.release();
            }
            throw e;
        }
    }

    public void setFuture(ScheduledFuture scheduledFuture) {
        // The future is stored only while shutdown is unset, checked under the delegate's monitor.
        synchronized (this.delegate) {
            if (!this.shutdown) {
                this.payload = scheduledFuture;
            }
        }
    }

    public void dispatchFlag(boolean value) {
        SignalKind signalKind = (SignalKind) this.payload;
        TrendKind trendKind = (TrendKind) this.delegate;
        // The flag change is applied on the sync context rather than on the caller's thread.
        signalKind.syncContext.execute(new TwentyThreeFieldRecord(signalKind, trendKind, value));
    }

    public void shutdownWith(Status status) {
        SignalKind signalKind = (SignalKind) this.payload;
        TrendKind trendKind = (TrendKind) this.delegate;
        ChannelLogger channelLogger = signalKind.channelLogger;
        // The shutdown flag is set before posting, so the state check in transportTerminated2
        // passes afterwards.
        channelLogger.logWithArgs(2, "{0} SHUTDOWN with {1}", trendKind.getLogId(), SignalKind.describe(status));
        this.shutdown = true;
        signalKind.syncContext.execute(new BatchTextureItem(15, this, status));
    }

    public void transportTerminated2() {
        NetSupport.checkStateMessage(this.shutdown, "transportShutdown() must be called before transportTerminated().");
        SignalKind signalKind = (SignalKind) this.payload;
        TrendKind trendKind = (TrendKind) this.delegate;
        ChannelLogger channelLogger = signalKind.channelLogger;
        channelLogger.logWithArgs(2, "{0} Terminated", trendKind.getLogId());
        // Drops this transport's registry entry, keyed by the numeric id of its log id, before
        // posting a false flag update.
        SubchannelRef removed = (SubchannelRef) signalKind.registry.entries.remove(Long.valueOf(trendKind.getLogId().id));
        signalKind.syncContext.execute(new TwentyThreeFieldRecord(signalKind, trendKind, false));
        Iterator iterator = signalKind.listeners.iterator();
        // With no listeners, a FocusKind task is posted to the sync context.
        if (!iterator.hasNext()) {
            signalKind.syncContext.execute(new FocusKind(this, 1));
            return;
        }
        if (iterator.next() == null) {
            trendKind.getAttributes();
            throw null;
        }
        throw new ClassCastException();
    }

    @Override
    public void onError(Throwable error) {
        // After shutdown, late errors go to the global error hook instead of downstream.
        if (this.shutdown) {
            ErrorHooks.reportError(error);
            return;
        }
        ((Subscriber) this.delegate).onError(error);
    }

    @Override
    public void onSuccess(Object obj) {
        if (this.shutdown) {
            return;
        }
        ((Subscriber) this.delegate).onSuccess(obj);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 6:
                // Combines the uuid text, then ', hexValue=' plus the hex bytes only when the
                // showHex flag stored in shutdown is set, then a closing bracket.
                return androidx.datastore.preferences.protobuf.f_2.m(
                        new StringBuilder("[uuid='").append(LogTags.uuidToString((UUID) this.delegate)),
                        this.shutdown ? "', hexValue=".concat(LogTags.toHex((byte[]) this.payload)) : "'",
                        ']');
            default:
                return super.toString();
        }
    }

    public MultiAdapter(SignalKind signalKind, TrendKind trendKind) {
        this.kind = 0;
        this.payload = signalKind;
        this.shutdown = false;
        this.delegate = trendKind;
    }

    public MultiAdapter(Object di) {
        this.kind = 1;
        this.delegate = di;
    }

    public MultiAdapter(Subscriber subscriber, DelegatingHandler consumer) {
        this.kind = 2;
        this.delegate = subscriber;
        this.payload = consumer;
    }

    public MultiAdapter() {
        this.kind = 3;
    }

    public MultiAdapter(MediaHost host) {
        this.kind = 5;
        this.delegate = host;
        this.payload = new MediaSupport();
    }

    /**
     * Setting shutdown here enables the OperationAdapter path in createCodec on SDK 36 and later.
     */
    public MultiAdapter(HandlerThreadSupplier callbackThreadSupplier, HandlerThreadSupplier queueingThreadSupplier) {
        this.kind = 4;
        this.delegate = callbackThreadSupplier;
        this.payload = queueingThreadSupplier;
        this.shutdown = true;
    }

    public MultiAdapter(UUID uuid, byte[] data, boolean showHex) {
        this.kind = 6;
        this.delegate = uuid;
        this.payload = data;
        this.shutdown = showHex;
    }
}
