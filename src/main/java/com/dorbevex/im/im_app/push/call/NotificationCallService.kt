/*
 * Runs an incoming-call alert as a foreground service. The companion's start and stop send "start"
 * or "stop" intents, and onStartCommand routes them to handleStart and handleStop. handleStart
 * records the RTC channel id and the running flag in companion fields, posts the full-screen call
 * notification, tries to ring, takes a partial wake lock and schedules an automatic stop. The ring
 * sound loads asynchronously from onCreate. playRing needs both the loaded flag and the running
 * flag, so ringing starts from whichever comes last: handleStart or the load callback.
 */
package com.dorbevex.im.im_app.push.call

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.dorbevex.im.im_app.MainActivity
import com.dorbevex.im.im_app.push.PushLog
import com.umiteam.app.R

/**
 * Timings in milliseconds, alternating off and on and starting with a 500 ms wait. Eight 500/1000
 * pairs make one 12 000 ms pass.
 */
private val callVibration = longArrayOf(
    500, 1000, 500, 1000, 500, 1000, 500, 1000,
    500, 1000, 500, 1000, 500, 1000, 500, 1000,
)

/**
 * 来电前台 Service：弹出来电通知（全屏意图 + 震动）、循环响铃并持有 WakeLock；
 * 收到 stop 或 60 秒超时后停止。
 */
class NotificationCallService : Service() {

    private var ringPool: SoundPool? = null
    // Stops a second stream from starting and makes stopRing do nothing when no ring is playing.
    private var ringPlaying = false

    /// 铃声加载完成后才允许播放。
    private var ringSoundLoaded = false
    private var ringId = -1
    private var ringStreamId = 0
    private var wakeLock: PowerManager.WakeLock? = null
    private var speakerWasOn = false
    // Main-thread handler that holds only the timeout, so clearing all of its callbacks cancels
    // the pending auto-stop.
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        PushLog.i(SCOPE, "onCreate")
        preloadSound()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        PushLog.i(SCOPE, "onDestroy")
        handler.removeCallbacksAndMessages(null)
        stopRing()
        ringPool?.release()
        ringPool = null
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        // The companion flags are reset here too, because the service can be destroyed without
        // passing through handleStop.
        isServiceRunning = false
        currentChannelId = ""
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        val rtcChannelId = intent?.extras?.getString("rtc_channel_id") ?: ""
        PushLog.i(SCOPE, "onStartCommand action=$action rtcChannelId=$rtcChannelId")
        when (action) {
            "start" -> handleStart(intent?.extras, rtcChannelId)
            "stop" -> handleStop()
            else -> {
                PushLog.w(SCOPE, "onStartCommand: 未知 action=$action → stopSelf")
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun handleStart(extras: Bundle?, rtcChannelId: String) {
        // Set before playRing, which skips while the running flag is false.
        currentChannelId = rtcChannelId
        isServiceRunning = true

        // Called at once because a service launched with startForegroundService must enter the
        // foreground promptly.
        startForeground(NOTIFICATION_ID, buildCallNotification(extras), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)

        PushLog.i(SCOPE, "handleStart: 前台 Service 已起，currentChannelId=$rtcChannelId")

        // If the sound is still loading, this only logs a skip, and the load listener starts the
        // ring later.
        playRing()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A repeated start replaces the old lock and reschedules the timeout, so the 60 000 ms
        // window restarts from the latest start.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationCallService::WakeLock").apply {
            // Not reference counted, so a single release frees it. The acquire timeout also frees
            // it after DURATION_MS.
            setReferenceCounted(false)
            acquire(DURATION_MS)
        }
        PushLog.i(SCOPE, "handleStart: WakeLock acquired (max ${DURATION_MS}ms)")
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ stopOnStartTimeout() }, DURATION_MS)
    }

    private fun handleStop() {
        PushLog.i(SCOPE, "handleStop: currentChannelId=$currentChannelId")
        // Clearing this first stops a late load callback from starting the ring after the stop.
        isServiceRunning = false
        currentChannelId = ""
        stopRing()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /// 构造来电通知：点击与全屏意图都打开 MainActivity 并透传 extras，常驻且持续提醒。
    private fun buildCallNotification(extras: Bundle?): Notification {
        val title = extras?.getString("title") ?: ""
        val body = extras?.getString("body") ?: ""

        val tapIntent = Intent(this, MainActivity::class.java).apply {
            if (extras != null) putExtras(extras)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A fixed request code with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
        // and replaces its extras with the newest ones.
        val tapPi = PendingIntent.getActivity(
            this,
            234,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = NotificationCompat.Builder(this, "phonecall_channel")
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(tapPi)
            .setFullScreenIntent(tapPi, true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory("call")
            .setAutoCancel(false)
            .setVibrate(callVibration)

        return builder.build().apply {
            // FLAG_INSISTENT repeats the sound and vibration until the notification is cancelled
            // or the shade is opened.
            flags = flags or Notification.FLAG_INSISTENT
        }
    }

    private fun preloadSound() {
        val attrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build()
        ringPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(attrs)
            .build()
        // load returns at once. The sound can be played only after the listener reports status 0.
        ringId = ringPool?.load(this, R.raw.zone_incoming_alert, 1) ?: -1
        ringPool?.setOnLoadCompleteListener { _, _, status ->
            ringSoundLoaded = (status == 0)
            PushLog.i(SCOPE, "preloadSound: msg_coming loaded=$ringSoundLoaded status=$status")
            if (ringSoundLoaded) playRing()
        }
    }

    private fun stopOnStartTimeout() {
        PushLog.i(SCOPE, "handleStart: 60s 超时 → stopSelf")
        handleStop()
    }

    private fun playRing() {
        // All three checks must pass, so calls from both handleStart and the load listener start
        // at most one stream.
        if (!ringSoundLoaded || !isServiceRunning || ringPlaying) {
            PushLog.i(SCOPE, "playRing skip: loaded=$ringSoundLoaded running=$isServiceRunning playing=$ringPlaying")
            return
        }
        ringPlaying = true
        // A loop count of 20 plays the clip once and then repeats it 20 times, 21 plays in all.
        ringStreamId = ringPool?.play(ringId, 1f, 1f, 1, 20, 1f) ?: 0
        PushLog.i(SCOPE, "playRing: streamId=$ringStreamId loops=20")
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The prior speakerphone state is saved before it is forced on, so stopRing can put it
        // back.
        speakerWasOn = am.isSpeakerphoneOn
        am.isSpeakerphoneOn = true
    }

    private fun stopRing() {
        // Returns early if no ring was started, so a repeated stop leaves the speakerphone setting
        // untouched.
        if (!ringPlaying) return
        ringPlaying = false
        ringPool?.stop(ringStreamId)
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = speakerWasOn
        PushLog.i(SCOPE, "stopRing: streamId=$ringStreamId stopped")
    }

    companion object {
        private const val SCOPE = "CallSvc"

        /**
         * The ring sound's load result (SoundLoadListener kind 0), handled as preloadSound's own
         * listener does: status 0 means loaded and starts the ring; any other status leaves
         * ringing disabled.
         */
        @JvmStatic
        fun onRingSoundLoaded(service: NotificationCallService, pool: SoundPool, soundId: Int, status: Int) {
            // As a companion member, this can set the service's private fields directly.
            service.ringSoundLoaded = (status == 0)
            PushLog.i(SCOPE, "preloadSound: msg_coming loaded=${service.ringSoundLoaded} status=$status")
            if (service.ringSoundLoaded) service.playRing()
        }
        private const val NOTIFICATION_ID = 34243
        // 响铃、WakeLock 与自动停止的最长时长。
        private const val DURATION_MS = 60_000L

        /**
         * Because startForegroundService is used, handleStart must call startForeground quickly.
         * The extras supply the notification text and the payload for MainActivity.
         */
        fun start(context: Context, extras: Bundle) {
            val intent = Intent(context, NotificationCallService::class.java).apply {
                action = "start"
                putExtras(extras)
            }
            context.startForegroundService(intent)
        }

        /**
         * If the service is not running, startService creates it, onCreate preloads the sound, and
         * handleStop then ends the service at once.
         */
        fun stop(context: Context) {
            val intent = Intent(context, NotificationCallService::class.java).apply {
                action = "stop"
            }
            context.startService(intent)
        }

        /**
         * Volatile so that readers on other threads see the service's writes. The private setter
         * leaves writing to this class.
         */
        @Volatile
        var isServiceRunning: Boolean = false
            private set

        /** isServiceRunning, in the call form NotificationDispatcher uses. */
        @JvmName("serviceRunning")
        fun isServiceRunning(): Boolean = isServiceRunning

        @Volatile
        var currentChannelId: String = ""
            private set
    }
}
