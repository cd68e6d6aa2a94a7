/*
 * One adapter class serves many unrelated interfaces, and the final `kind` field chooses what
 * `accept`, `get` and `toString` do. Every other method ignores `kind` and casts `target` to the
 * one type it needs: MediaCodec, CoordinatorLayout, ProviderCipherFactory, a request object or a
 * CountingLatch. A `kind`/`target` pair that does not match the method being called fails with
 * ClassCastException at call time. The constructors are the only place the pairing is fixed. Kind
 * 8 gets an unmodifiable list, kind 9 a RemoteRequest, kind 10 a new latch, and the two-argument
 * form takes any pair.
 */
package app.core4;

import app.bridge.TaggedHandler;
import app.bridge2.DelegatingAdapter;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ui.view.BandKind;
import app.ui.view.CallFailure;
import app.ui.view.InsetsSnapshot;
import app.ui.view.StatsFailure;

import callables.TaggedCallable;

import checks.Checks;

import codec.InputBufferQueue;

import com.google.android.gms.common.api.internal.v_2;
import com.google.android.gms.internal.auth_blockstore.zza;
import com.google.android.gms.internal.auth_blockstore.zzc;
import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.tasks.TaskCompletionSource;

import crypto2.ProviderCipherFactory;
import crypto2.ProviderLookup;

import decoder.CryptoInfoHolder;

import exec.TaskScheduler;

import flow.BaseFlow;
import flow.BufferedFlow;
import flow.CallableFlow;
import flow.FlowFactory;
import flow.ScheduledFlow;

import inject.Provider2;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.WeakHashMap;

import lambdas.IndexedCallback;
import lambdas.IndexedSupplier;

import layout.ChildParams;

import pools.SchedulerPool;

import remote.RemoteApi;
import remote.RemoteCallback;
import remote.RemoteClient;
import remote.RemoteRequest;
import remote.RemoteService;

import app.core4.CredentialRequest;

import services.Component;

import stream.StreamDefaults;
import stream.StreamResult;
import stream.StreamTransformer;
import stream.Task2;

import sync.latch.CountingLatch;

import telemetry.TelemetryClient;
import telemetry.TelemetryService;

public final class OperationAdapter implements v_2, InputBufferQueue, Provider2, CallFailure, ProviderLookup, Component, StreamTransformer {

    // Selects which behaviour the shared interface methods perform.
    public final int kind;

    /**
     * The object every behaviour acts on; its runtime type depends on the constructor used. The
     * int-only constructor leaves it null for every kind except 10.
     */
    public Object target;

    public OperationAdapter(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    /**
     * Forwards to MediaCodec with the offset fixed at 0, passing the framework CryptoInfo carried
     * inside the holder.
     */
    @Override
    public void queueSecureInputBuffer2(int index, CryptoInfoHolder info, long presentationTimeUs, int flags) {
        ((MediaCodec) this.target).queueSecureInputBuffer(index, 0, info.frameworkInfo, presentationTimeUs, flags);
    }

    /**
     * Sends one binder call for a connected GMS client. `obj` is the client and `obj2` the
     * TaskCompletionSource the call resolves. Kind 0 sends a credential request, kind 6 a
     * telemetry payload, and any other kind a remote request.
     */
    @Override
    public void accept(Object obj, Object obj2) {
        try {
            switch (this.kind) {
                case 0: {
                    // The task is not completed here; it is handed to the callback that is written
                    // into the parcel.
                    CredentialRequest request = (CredentialRequest) this.target;
                    com.google.android.gms.common.internal.f_2 client = (CredentialGmsClient) obj;
                    TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
                    CredentialCallback callback = new CredentialCallback(2, taskCompletionSource);
                    zza service = (CredentialServiceProxy) (CredentialService) client.getService();
                    // The interface token is written before any argument so the service side can
                    // check the descriptor before it reads the request and callback.
                    Parcel data = service.obtainAndWriteInterfaceToken();
                    zzc.zzb(data, request);
                    zzc.zzc(data, callback);
                    // Transaction code 2; an exception reported back by the service is rethrown
                    // here and reaches the catch below.
                    service.transactAndReadExceptionReturnVoid(2, data);
                    return;
                }
                case 6: {
                    com.google.android.gms.common.internal.f_2 client = (TelemetryClient) obj;
                    TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
                    zaa service = (TelemetryService) client.getService();
                    com.google.android.gms.common.internal.w_2 payload = (com.google.android.gms.common.internal.w_2) this.target;
                    Parcel data = service.zaa();
                    zac.zac(data, payload);
                    // Transaction code 1 for the telemetry call.
                    service.zad(1, data);
                    // The task is completed with null as soon as the transaction returns, with no
                    // callback involved, unlike the other two branches.
                    taskCompletionSource.setResult(null);
                    return;
                }
                default: {
                    com.google.android.gms.common.internal.f_2 client = (RemoteClient) obj;
                    TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
                    RemoteCallback callback = new RemoteCallback(1, taskCompletionSource);
                    zaa service = (RemoteService) client.getService();
                    RemoteRequest request = (RemoteRequest) this.target;
                    Parcel data = service.zaa();
                    // Argument order must match what the service reads: callback first, then the
                    // request, then a null third value.
                    zac.zad(data, callback);
                    zac.zac(data, request);
                    zac.zad(data, null);
                    service.zac(2, data);
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, so `accept` can throw
            // RemoteException without declaring it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Forwards to MediaCodec with the offset fixed at 0.
     */
    @Override
    public void queueInputBuffer2(int index, int size, long presentationTimeUs, int flags) {
        ((MediaCodec) this.target).queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    @Override
    public InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets) {
        // `index` is the loop counter for the child scan below.
        int index = 0;
        BandKind state = insets.state;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        // Work runs only when the insets differ from the stored ones. `Objects.equals` also
        // handles the null stored value on the first call.
        if (!Objects.equals(coordinatorLayout.n, insets)) {
            coordinatorLayout.n = insets;
            boolean drawsContent = true;
            boolean hasTopInset = insets.getTopInset() > 0;
            coordinatorLayout.o = hasTopInset;
            // With no top inset and no background nothing needs drawing. For example, top inset 0
            // and no background gives `setWillNotDraw(true)`, while a top inset of 24 keeps
            // drawing on.
            if (!hasTopInset && coordinatorLayout.getBackground() == null) {
                drawsContent = false;
            }
            coordinatorLayout.setWillNotDraw(!drawsContent);
            if (!state.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                for (; index < childCount; index++) {
                    View childAt = coordinatorLayout.getChildAt(index);
                    WeakHashMap viewStates = StatsFailure.viewStates;
                    if (childAt.getFitsSystemWindows() && ((ChildParams) childAt.getLayoutParams()).behavior != null && state.isConsumed()) {
                        break;
                    }
                }
            }
            // A relayout is requested whenever the insets changed, even if the child scan found
            // nothing.
            coordinatorLayout.requestLayout();
        }
        // The same insets object is returned unchanged to the caller.
        return insets;
    }

    /**
     * No-op; the adapter keeps no buffered state of its own.
     */
    @Override
    public void drain() {
    }

    @Override
    public void flush() {
    }

    /**
     * Rejects a non-positive default buffer size, then buffers the task and flat-maps each item
     * through this adapter, tagged 6, as the callback.
     */
    @Override
    public StreamResult buffer(Task2 task2) {
        IndexedSupplier supplier = new IndexedSupplier(8);
        int bufferSize = StreamDefaults.bufferSize;
        Checks.verifyPositive(bufferSize, "bufferSize");
        return new BufferedFlow(task2, supplier, bufferSize, 0).flatMap(new IndexedCallback(this, 6), Integer.MAX_VALUE);
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 2: {
                // Kind 2 produces a flow whose shape depends on the API level.
                int sdkInt = Build.VERSION.SDK_INT;
                TaggedHandler handler = (TaggedHandler) ((TaggedHandler) this.target).get();
                BaseFlow result;
                // Below API 23 the result is an immediate flow of TRUE; the handler fetched above
                // is not used on this path.
                if (sdkInt < 23) {
                    Boolean value = Boolean.TRUE;
                    result = FlowFactory.INSTANCE.just(value);
                } else {
                    // From API 23 on, the handler is wrapped in a callable flow that runs on the
                    // io scheduler and is observed on that same scheduler.
                    DelegatingAdapter adapter = new DelegatingAdapter(handler);
                    TaggedCallable callable = new TaggedCallable(adapter, 3);
                    CallableFlow source = new CallableFlow(callable, 0);
                    TaskScheduler scheduler = SchedulerPool.io;
                    // The shared io scheduler is checked for null before it is used.
                    Checks.requireNonNull(scheduler, "scheduler is null");
                    result = new ScheduledFlow(source, scheduler, 1).observeOn(scheduler);
                }
                return result;
            }
            default:
                // Every other kind returns the target itself, which works as a provider of a fixed
                // value.
                return this.target;
        }
    }

    /**
     * Asks the cipher factory for `str` from each installed provider, in the listed order, and
     * returns the first success.
     */
    @Override
    public Object lookup(String str) throws GeneralSecurityException {
        String[] strArr = {"GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt"};
        ArrayList arrayList = new ArrayList();
        for (int index = 0; index < 3; index++) {
            // A provider that is not installed comes back null and is skipped.
            Provider provider = Security.getProvider(strArr[index]);
            if (provider != null) {
                arrayList.add(provider);
            }
        }
        Exception exc = null;
        Iterator it = arrayList.iterator();
        // Example: if only the last two providers are installed and the first throws, the second
        // one's result is returned.
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Provider provider2 = (Provider) it.next();
            try {
                return ((ProviderCipherFactory) this.target).getInstance(str, provider2);
            } catch (Exception e) {
                // Only the first failure is kept, as the cause of the final exception.
                if (exc == null) {
                    exc = e;
                }
            }
        }
        // Reached when every installed provider failed or none was installed; in the latter case
        // the cause is null.
        throw new GeneralSecurityException("No good Provider found.", exc);
    }

    @Override
    public void setParameters(Bundle params) {
        ((MediaCodec) this.target).setParameters(params);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void start() {
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 10:
                // Kind 10 appends the latch count, giving for example `...[Count = 3]`.
                return super.toString() + "[Count = " + ((CountingLatch) this.target).getCount() + "]";
            default:
                return super.toString();
        }
    }

    /**
     * Kind 9 takes the default branch of `accept`, which reads the target as this RemoteRequest.
     */
    public OperationAdapter(RemoteApi api, RemoteRequest request) {
        this.kind = 9;
        this.target = request;
    }

    public OperationAdapter(ArrayList arrayList) {
        this.kind = 8;
        // The list is wrapped in a read-only view. Callers of `get` cannot change it through that
        // view, but later changes to the original list still show through.
        this.target = Collections.unmodifiableList(arrayList);
    }

    public OperationAdapter(int kind) {
        this.kind = kind;
        switch (kind) {
            case 10:
                // Kind 10 gets a fresh latch, which `toString` reports; other kinds leave the
                // target null.
                this.target = new CountingLatch();
                return;
            default:
                return;
        }
    }

    // Rethrows checked exceptions from the remote calls without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable propagates as-is. The method never
        // returns, which is why callers put `throw` in front of the call.
        throw (T) thrown;
    }
}
