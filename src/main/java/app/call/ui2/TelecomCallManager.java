/*
 * Bridges the app's calls to Android Telecom through one self-managed PhoneAccount whose handle
 * points at RtcConnectionService. Incoming reports pass a dedupe set in CallManager, then account
 * registration, then go to addNewIncomingCall with the call details in nested extras; outgoing
 * calls go through placeCall. Later control of a live call (connect, end, hold, mute) looks up the
 * connection by callId in CallManager and does nothing when none is found. CallManager's monitor
 * guards the shared pending call ids and redial handle. The constructor also installs this manager
 * as CallManager's answer callback.
 */
package app.call.ui2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.example.rtc_sdk.telecom.RtcConnectionService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.call.ui.CallEventAction;

import app.channel2.ApiHolder;
import app.channel2.SystemIncomingCall;

import app.dispatch.DispatchLambda;

import app.rtc3.DeferredTask;

public final class TelecomCallManager implements ApiHolder {
    public final Context context;
    /**
     * Seconds before a per-call DeferredTask fires after an incoming report; 0 or below schedules
     * nothing. Example: 20 gives a 20000 ms delay.
     */
    public int delaySeconds;
    /**
     * Main-looper handler, so the deferred tasks run on the UI thread.
     */
    public final Handler mainHandler;
    public final PhoneAccountHandle accountHandle;
    /**
     * Starts true, which lets incoming reports reach Telecom whether or not the app is in the
     * foreground; when false, only a background app reports them.
     */
    public boolean allowWithoutForeground;
    /**
     * Null when the device gives no TelecomManager; registration, incoming and outgoing calls are
     * then skipped.
     */
    public final TelecomManager telecomManager;
    /**
     * Call ids that already have a scheduled DeferredTask, in insertion order; a key already
     * present blocks a second schedule for the same id.
     */
    public final LinkedHashMap<String, Runnable> pendingCalls;
    /**
     * Set only after registerPhoneAccount returns without throwing, so a failed registration is
     * retried on the next call.
     */
    public boolean registered;

    public TelecomCallManager(Context context) {
        this.context = context;
        Object systemService = context.getSystemService(Context.TELECOM_SERVICE);
        this.telecomManager = systemService instanceof TelecomManager
                ? (TelecomManager) systemService
                : null;
        // The same handle registers the account and adds or places every call, tying them all to
        // RtcConnectionService.
        this.accountHandle = new PhoneAccountHandle(
                new ComponentName(context, RtcConnectionService.class),
                "rtc_sdk_self_managed");
        this.allowWithoutForeground = true;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pendingCalls = new LinkedHashMap<>();
        // CallManager.answerCallback is a single static slot, so the most recently constructed
        // manager replaces any earlier one.
        CallManager.answerCallback = new DispatchLambda(this, 24);
    }

    /**
     * Looks up this process among the running app processes by pid and is true only when that
     * entry has IMPORTANCE_FOREGROUND. A missing ActivityManager, a null process list or no
     * matching entry all give false.
     */
    public final boolean isAppInForeground() {
        Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager am = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        if (am == null) {
            return false;
        }
        int myPid = android.os.Process.myPid();
        List processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        Iterator iterator = processes.iterator();

        Object item;
        while (true) {
            if (!iterator.hasNext()) {
                item = null;
                break;
            }

            Object element = iterator.next();
            ActivityManager.RunningAppProcessInfo it = (ActivityManager.RunningAppProcessInfo) element;
            if (it.pid == myPid) {
                item = element;
                break;
            }
        }

        ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) item;
        return info != null && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public final void registerAccount() {
        if (!this.registered) {
            TelecomManager manager = this.telecomManager;
            if (manager != null) {
                // Its calls go to the system call log (Android 11 and later), so they can be
                // redialled from there.
                Bundle logged = new Bundle();
                logged.putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, true);
                // Capability 2048 is CAPABILITY_SELF_MANAGED, so the app, not the system dialer,
                // shows the call UI.
                PhoneAccount account = PhoneAccount.builder(accountHandle, "RTC SDK")
                        .setCapabilities(2048)
                        .setExtras(logged)
                        .build();
                // Any exception is swallowed and registered stays false.
                try {
                    manager.registerPhoneAccount(account);
                    this.registered = true;
                } catch (Exception e) {
                    e.toString();
                }
            }
        }
    }

    public final void reportIncomingCall(SystemIncomingCall call) {
        // A null callId makes the whole report a no-op.
        String callId = call.callId;
        if (callId != null) {
            Map pending = this.pendingCalls;
            // The delay task is scheduled before and independently of the Telecom path below, so
            // it is scheduled even when that path is skipped.
            if (this.delaySeconds > 0 && !pending.containsKey(callId)) {
                long delayMillis = (long) this.delaySeconds * 1000L;
                DeferredTask task = new DeferredTask(24, this, callId);
                pending.put(callId, task);
                this.mainHandler.postDelayed(task, delayMillis);
            }

            this.isAppInForeground();
            // With allowWithoutForeground left true this check always passes; when it is false, a
            // foreground app skips Telecom here.
            if (allowWithoutForeground || !this.isAppInForeground()) {
                if (this.telecomManager != null) {
                    boolean canProceed;
                    // Adding under the CallManager lock makes the check and insert atomic. An
                    // empty id or one already pending gives false, so each callId reaches
                    // addNewIncomingCall once while it stays in the set.
                    synchronized (CallManager.INSTANCE) {
                        canProceed = callId.length() == 0
                                ? false
                                : CallManager.pendingCallIds.add(callId);
                    }

                    if (canProceed) {
                        // Registration is attempted here, so the account exists before Telecom is
                        // asked to add the call.
                        registerAccount();
                        Boolean hasVideo = call.hasVideo;
                        // A null hasVideo counts as audio-only, both here and in the extras below.
                        CallManager.ready = hasVideo != null ? hasVideo : false;
                        Bundle incomingExtras = new Bundle();
                        incomingExtras.putString("rtc_sdk.callId", callId);
                        String callerName = call.callerName;
                        // The name falls back from callerName to callerUserId to callId. Example:
                        // no name and user id u1 gives u1.
                        if (callerName == null) {
                            String callerUserId = call.callerUserId;
                            callerName = callerUserId != null ? callerUserId : callId;
                        }
                        incomingExtras.putString("rtc_sdk.callerName", callerName);
                        incomingExtras.putString("rtc_sdk.callerUserId", call.callerUserId);
                        Boolean hasVideo2 = call.hasVideo;
                        incomingExtras.putBoolean("rtc_sdk.hasVideo", hasVideo2 != null ? hasVideo2 : false);
                        incomingExtras.putString("rtc_sdk.systemLogHandle", call.systemLogHandle);
                        Bundle extras = new Bundle();
                        // Telecom hands the bundle stored under EXTRA_INCOMING_CALL_EXTRAS to the
                        // connection service with the incoming-call request, which is how the
                        // rtc_sdk keys reach it.
                        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, incomingExtras);
                        try {
                            TelecomManager manager = this.telecomManager;
                            if (manager != null) {
                                manager.addNewIncomingCall(this.accountHandle, extras);
                            }
                        } catch (SecurityException e) {
                            e.toString();
                            synchronized (CallManager.INSTANCE) {
                                CallManager.pendingCallIds.remove(callId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a TelecomManager. A null displayName throws NullPointerException at the
     * length check, and an empty one is shown as userId.
     */
    public final void placeOutgoingCall(String callId, String userId, String displayName, boolean hasVideo) {

        TelecomManager manager = this.telecomManager;
        if (manager != null) {
            this.registerAccount();
            CallManager.ready = hasVideo;
            Bundle extras = new Bundle();
            extras.putString("rtc_sdk.callId", callId);
            String name = displayName;
            if (displayName.length() == 0) {
                name = userId;
            }
            extras.putString("rtc_sdk.callerName", name);
            extras.putBoolean("rtc_sdk.hasVideo", hasVideo);
            Bundle intent = new Bundle();
            intent.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, this.accountHandle);
            intent.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
            // userId travels as the number of a tel URI, while the call id rides in the outgoing
            // extras.
            Uri uri = Uri.fromParts("tel", userId, null);
            try {
                manager.placeCall(uri, intent);
                // The CallEventAction is posted only after placeCall returns without throwing; a
                // SecurityException skips it and is swallowed.
                MainThreadRunner.runOnMainThread(new CallEventAction(callId, 4));
            } catch (SecurityException e) {
                e.toString();
            }
        }
    }

    /** Calls go through Telecom only while the app's self-managed PhoneAccount is registered. */
    public final boolean isSystemCallSupported() {
        // Registration is tried first, so false means there is no TelecomManager or registration
        // threw.
        registerAccount();
        return this.registered;
    }

    /**
     * The sound incoming Telecom calls ring with (a file path or URI); null or empty rings with the
     * device's default ringtone.
     */
    public final void setIncomingCallRingtone(String ringtone) {
        CallNotifier.ringtone = ringtone == null || ringtone.isEmpty() ? null : ringtone;
    }

    /** The other side answered: the outgoing call leaves DIALING and becomes active. */
    public final void reportCallConnected(String callId) {
        TelecomConnection connection = CallManager.findCall(callId);
        // An unknown callId is ignored.
        if (connection != null) {
            connection.setActive();
        }
    }

    /**
     * Dart ended the call: its connection is disconnected as a cancelled push call is, marked as
     * ending first, so Dart is not told of the end it asked for.
     */
    public final void endSystemCall(String callId) {
        TelecomConnection connection = CallManager.findCall(callId);
        if (connection != null) {
            CallManager.INSTANCE.getEndingCallIds().add(callId);
            connection.endCall(DisconnectCause.LOCAL);
        }
    }

    /**
     * held maps to onHold and not held to onUnhold on the connection; an unknown callId is
     * ignored.
     */
    public final void setSystemCallHeld(String callId, boolean held) {
        TelecomConnection connection = CallManager.findCall(callId);
        if (connection != null) {
            if (held) {
                connection.onHold();
            } else {
                connection.onUnhold();
            }
        }
    }

    /**
     * The connection's audio state takes the new mute flag; route and supported routes stay as
     * Telecom last reported them (before any report, the connection's current route). The state is
     * stored without Telecom's report hook (Connection has no public setter for it), so a mute
     * sends no route event.
     */
    public final void setSystemCallMuted(String callId, boolean muted) {
        TelecomConnection connection = CallManager.findCall(callId);
        if (connection != null) {
            CallAudioState state = connection.getCallAudioState();
            // Computed up front but used only when the connection has no audio state yet, with
            // earpiece when the route name maps to nothing.
            Integer route = TelecomConnection.Companion.toAudioRoute(connection.getRouteName());
            try {
                java.lang.reflect.Field audioState = android.telecom.Connection.class.getDeclaredField("mCallAudioState");
                audioState.setAccessible(true);
                audioState.set(connection, state != null
                        ? new CallAudioState(muted, state.getRoute(), state.getSupportedRouteMask())
                        : new CallAudioState(muted, route != null ? route : CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_ALL));
            } catch (ReflectiveOperationException e) {
                e.toString();
            }
        }
    }

    /**
     * The handle of a call the user redialled from the system call log (see RtcConnectionService),
     * once: a second take gives null.
     */
    public final String takePendingRedialHandle() {
        // Reading and clearing happen under the same lock that guards pendingCallIds, so two
        // callers cannot both receive one handle.
        synchronized (CallManager.INSTANCE) {
            String handle = CallManager.pendingRedialHandle;
            CallManager.pendingRedialHandle = null;
            return handle;
        }
    }
}
