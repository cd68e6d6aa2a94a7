package app.call.ui2

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import com.dorbevex.im.im_app.push.NotificationChannelRegistry
import com.example.rtc_sdk.telecom.IncomingCallActivity
import com.umiteam.app.R

/**
 * Foreground notifications of Telecom calls (4101 ringing, 4102 ongoing) and the ringing
 * vibration and ringtone player. Whoever stops the ring clears the field before cancelling, so the
 * same vibrator or player is never stopped twice.
 */
object CallNotifier {
    @JvmField
    var vibrator: Vibrator? = null

    @JvmField
    var ringtonePlayer: MediaPlayer? = null

    /** The service's name for [ringtonePlayer]. */
    var mediaPlayer: MediaPlayer? by ::ringtonePlayer

    /** What incoming calls ring with (a file path or URI, set from Dart); null: the default ringtone. */
    @JvmField
    var ringtone: String? = null

    /**
     * Rings for an incoming call until the ring is stopped: the ringtone loops and the phone
     * vibrates (off 500 ms, on 1000 ms), as far as the ringer mode allows; vibrate mode only
     * vibrates and silent mode does neither. A ringtone that cannot be played is dropped.
     */
    @JvmStatic
    fun startRinging(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT) return
        vibrator = (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).also {
            it.vibrate(VibrationEffect.createWaveform(longArrayOf(500, 1000), 0))
        }
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        val player = MediaPlayer()
        runCatching {
            player.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            )
            player.setDataSource(context, ringtone?.let { Uri.parse(it) } ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            player.isLooping = true
            player.prepare()
            player.start()
            ringtonePlayer = player
        }.onFailure { player.release() }
    }

    /**
     * A ringing notification on the phone-call channel whose tap and full-screen intents open
     * IncomingCallActivity for [callId].
     */
    @JvmStatic
    fun buildIncomingCallNotification(
        context: Context,
        callId: String,
        callerName: String,
        hasVideo: Boolean,
        callerUserID: String?,
    ): Notification {
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId)
            putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, callerName)
            putExtra(IncomingCallActivity.EXTRA_HAS_VIDEO, hasVideo)
            putExtra(IncomingCallActivity.EXTRA_CALLER_USER_ID, callerUserID)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        }
        // The request code is the call id's hash, so two ringing calls keep their own extras.
        val pending = PendingIntent.getActivity(
            context,
            callId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, NotificationChannelRegistry.PHONECALL_CHANNEL)
            .setContentTitle(callerName)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()
    }

    /** The notification of an answered or dialled call; a tap brings the app forward. */
    @JvmStatic
    fun buildOngoingCallNotification(
        context: Context,
        callId: String,
        hasVideo: Boolean,
        callerName: String?,
    ): Notification {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pending = launch?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            PendingIntent.getActivity(
                context,
                callId.hashCode(),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        return NotificationCompat.Builder(context, NotificationChannelRegistry.PHONECALL_CHANNEL)
            .setContentTitle(callerName ?: callId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pending)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()
    }

    /** Stops the ringing vibration and ringtone, if any; failures are ignored. */
    @JvmStatic
    fun stopRingingAndVibration(context: Context) {
        vibrator?.also {
            vibrator = null
            runCatching { it.cancel() }
        }
        ringtonePlayer?.also {
            ringtonePlayer = null
            runCatching { it.stop() }
            runCatching { it.release() }
        }
    }
}
