/*
 * Bridges Android Telecom and the app's call layer. The system calls in to create incoming or
 * outgoing connections, and each handler reads the call details from the request extras, builds a
 * TelecomConnection, stores it in CallManager.connections under its call id and puts the service
 * in the foreground with a call notification. The service registers itself as CallManager.service
 * when created, and on destruction it releases CallNotifier's shared vibrator and media player.
 * When creating a connection fails, the call is reported as ended and removed. An outgoing request
 * without the app's call id counts as a redial from the system call log and is handed back to the
 * app.
 */
package com.example.rtc_sdk.telecom

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import app.audio3.AudioRouteManager
import app.call.ui2.CallManager
import app.call.ui2.CallNotifier
import app.call.ui2.MainThreadRunner
import app.call.ui2.TelecomConnection

class RtcConnectionService : ConnectionService() {

    override fun onCreate() {
        super.onCreate()
        // Publishes this instance so CallManager can reach the running service; onDestroy clears
        // it only while it still points here.
        CallManager.service = this
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): android.telecom.Connection {
        val extras = request?.extras
        val frameworkExtras = extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
        // Prefers the framework's incoming-call bundle and falls back to the top-level extras, so
        // details are found in either place.
        val dataSource = frameworkExtras ?: extras
        val callId = dataSource?.getString("rtc_sdk.callId").orEmpty()
        // With no caller name, the call id is shown instead.
        val displayName = dataSource?.getString("rtc_sdk.callerName") ?: callId
        // getBoolean yields false when the key is absent, so a missing flag means an audio-only
        // call.
        val hasVideo = dataSource?.getBoolean("rtc_sdk.hasVideo") ?: false

        val connection = TelecomConnection(callId, hasVideo)
        connection.setCallerDisplayName(displayName, TelecomManager.PRESENTATION_ALLOWED)
        // The system call log lists the call under this handle; a redial from there comes back to
        // onCreateOutgoingConnection with it.
        dataSource?.getString("rtc_sdk.systemLogHandle")?.let {
            connection.setAddress(Uri.fromParts("tel", it, null), TelecomManager.PRESENTATION_ALLOWED)
        }
        connection.setRinging()

        // Stored under the call id so CallManager can find this connection later; a second call
        // with the same id replaces the first entry.
        CallManager.connections[callId] = connection

        startForegroundNotification(
            notificationId = 4101,
            notification = CallNotifier.buildIncomingCallNotification(
                context = this,
                callId = callId,
                callerName = displayName,
                hasVideo = hasVideo,
                callerUserID = dataSource?.getString("rtc_sdk.callerUserId"),
            ),
        )
        // Stops any ringtone or vibration still running before starting fresh ringing, so two
        // ringers never play together.
        CallNotifier.stopRingingAndVibration(this)
        CallNotifier.startRinging(this)

        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        // Unlike onCreateIncomingConnection, only the framework bundle is read here; without it,
        // or without a call id, nothing is cleaned up.
        val extras = request?.extras
            ?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
            ?: return

        val callId = extras.getString("rtc_sdk.callId") ?: return

        // Reports the call as ended, then drops it from CallManager's state.
        CallManager.notifyCallEnded(callId, false)
        CallManager.removeCall(callId)
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): android.telecom.Connection {
        val extras = request?.extras
        val frameworkExtras = extras?.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
        val dataSource = frameworkExtras ?: extras
        // Without the app's call id the call was placed outside the app, by a redial from the
        // system call log: the app comes forward, and Dart takes the handle and places the call.
        if (dataSource?.getString("rtc_sdk.callId") == null) {
            // For a tel: address the scheme-specific part is the bare handle, the same value
            // onCreateIncomingConnection stored with setAddress.
            CallManager.pendingRedialHandle = request?.address?.schemeSpecificPart
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // A cancelled connection tells Telecom not to go ahead with this call; the app places
            // the real one later.
            return android.telecom.Connection.createCanceledConnection()
        }
        val callId = dataSource?.getString("rtc_sdk.callId").orEmpty()
        val displayName = dataSource?.getString("rtc_sdk.callerName") ?: callId
        val hasVideo = dataSource?.getBoolean("rtc_sdk.hasVideo") ?: false

        val connection = TelecomConnection(callId, hasVideo)
        connection.setCallerDisplayName(displayName, TelecomManager.PRESENTATION_ALLOWED)
        connection.setDialing()

        CallManager.connections[callId] = connection

        // Applies any audio route chosen before the connection existed.
        AudioRouteManager.create(applicationContext).applyPendingRoute(connection)

        // Uses a different notification id from the incoming path and shows the ongoing-call
        // notification right away, because the call is already dialing.
        startForegroundNotification(
            notificationId = 4102,
            notification = CallNotifier.buildOngoingCallNotification(
                context = this,
                callId = callId,
                hasVideo = hasVideo,
                callerName = displayName,
            ),
        )

        return connection
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        val callId = request?.extras
            ?.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
            ?.getString("rtc_sdk.callId")

        // Posts a failure message that includes the call id, which prints as null when the extras
        // lack one.
        MainThreadRunner.postReason("建立去電連線失敗 callId=$callId")
        if (callId != null) {
            CallManager.notifyCallEnded(callId, false)
            CallManager.removeCall(callId)
        }
    }

    fun lookupNotificationChannel(notificationId: Int) {
        // Reads the channel of the active notification with the given id; failures are ignored
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.activeNotifications
                .firstOrNull { it.id == notificationId }
                ?.notification
                ?.channelId
        } catch (e: Exception) {
        }
    }

    fun startForegroundNotification(notificationId: Int, notification: Notification) {
        lookupNotificationChannel(notificationId)

        // From Android R onward the foreground types are passed explicitly; each type beyond phone
        // call is added only when its permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Phone call type, plus microphone and camera where permitted
            var serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            // For example, with audio granted and camera denied, the type becomes PHONE_CALL or
            // MICROPHONE.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                serviceType = serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            startForeground(
                notificationId,
                notification,
                if (CallManager.isReady && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                } else {
                    serviceType
                },
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(notificationId, notification)
        }

        // Check the active notification again after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs on the main looper 300 ms later, whatever thread called
            // startForegroundNotification.
            lookupNotificationChannel(notificationId)
        }, 300)
    }

    override fun onDestroy() {
        val vibrator = CallNotifier.vibrator
        if (vibrator != null) {
            // Clears the shared field before cancelling, so other code already sees no active
            // vibrator even if cancel throws.
            CallNotifier.vibrator = null
            try {
                vibrator.cancel()
            } catch (e: Exception) {
                // Cancelling the vibration is best effort
            }
        }
        val mediaPlayer = CallNotifier.mediaPlayer
        if (mediaPlayer != null) {
            CallNotifier.mediaPlayer = null
            try {
                // stop sits in its own runCatching, so release still runs when stop throws, for
                // example on a player in the wrong state.
                runCatching { mediaPlayer.stop() }
                mediaPlayer.release()
            } catch (e: Exception) {
                // Releasing the player is best effort
            }
        }
        // Identity check, so a newer instance registered by onCreate is not cleared when an older
        // one is destroyed.
        if (CallManager.service === this) {
            CallManager.service = null
        }
        super.onDestroy()
    }

    companion object {
        const val DEFAULT_NOTIFICATION_ID = 0
    }
}
