package com.example.rtc_sdk.telecom

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.call.ui.PhaseKind
import app.call.ui.PresentationState
import app.call.ui2.CallActionTask
import app.call.ui2.CallManager
import app.call.ui2.PressScaleListener
import app.contacts.ContactDatabase

/**
 * The full-screen incoming-call screen that the ringing Telecom notification opens, also over the
 * lock screen: the caller's avatar and name, with decline (CallActionTask kind 1) and accept
 * (kind 0) buttons. It registers itself in CallManager while shown, so ending the call closes it.
 */
class IncomingCallActivity : Activity() {

    companion object {
        /** Marker for "no value", e.g. an unset request code. */
        const val UNSET = -1

        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_CALLER_NAME = "callerName"
        const val EXTRA_HAS_VIDEO = "hasVideo"
        const val EXTRA_CALLER_USER_ID = "callerUserId"

        private const val DECLINE_COLOR = 0xFFEB4B35.toInt()
        private const val ACCEPT_COLOR = 0xFF5AC63A.toInt()
    }

    /** The call this screen answers or declines; empty when the intent carried none. */
    @JvmField
    var callId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
        // A call that already ended (or never reached Telecom) leaves nothing to answer.
        if (CallManager.findCall(callId) == null) {
            finish()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        CallManager.activeActivity = this
        CallManager.activeCallId = callId

        val density = resources.displayMetrics.density
        fun dp(v: Float) = (v * density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.BLACK)
            setPadding(dp(24f), dp(96f), dp(24f), dp(64f))
        }

        // The avatar comes from the contacts the app stored for rtc_sdk; without one no picture
        // is shown.
        val userId = intent.getStringExtra(EXTRA_CALLER_USER_ID)
        val contact = userId?.let { runCatching { ContactDatabase.getInstance(this).getContact(it) }.getOrNull() }
        val avatar = contact?.mAvatarPath?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
        if (avatar != null) {
            root.addView(ImageView(this).apply {
                setImageBitmap(avatar)
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            }, LinearLayout.LayoutParams(dp(96f), dp(96f)))
        }
        val name = intent.getStringExtra(EXTRA_CALLER_NAME) ?: contact?.mDisplayName ?: callId
        root.addView(TextView(this).apply {
            text = name
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            gravity = Gravity.CENTER
            maxLines = 2
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16f)
        })
        // Fills the space between the caller and the buttons.
        root.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f))

        val labels = PresentationState.buttonLabels
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(actionButton(DECLINE_COLOR, "call_button_end.png", labels?.declineCall, CallActionTask(this, 1)),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(actionButton(ACCEPT_COLOR, "call_button_redial.png", labels?.acceptCall, CallActionTask(this, 0)),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        setContentView(root)
    }

    /** A round coloured button with [icon] and an optional [label] below; a tap runs [action]. */
    private fun actionButton(color: Int, icon: String, label: String?, action: CallActionTask): View {
        val density = resources.displayMetrics.density
        val size = (72f * density).toInt()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val circle = FrameLayout(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            isClickable = true
            setOnTouchListener(PressScaleListener())
            setOnClickListener { action.invoke() }
        }
        circle.addView(ImageView(this).apply {
            setImageBitmap(PhaseKind.load(this@IncomingCallActivity, icon))
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, FrameLayout.LayoutParams(size / 2, size / 2, Gravity.CENTER))
        column.addView(circle, LinearLayout.LayoutParams(size, size))
        if (!label.isNullOrEmpty()) {
            column.addView(TextView(this).apply {
                text = label
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                gravity = Gravity.CENTER
                maxLines = 1
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (8f * density).toInt()
            })
        }
        return column
    }

    override fun onDestroy() {
        // Cleared only if still registered as this screen, so a newer one stays in place.
        if (CallManager.activeActivity === this) {
            CallManager.activeActivity = null
            CallManager.activeCallId = null
        }
        super.onDestroy()
    }
}
