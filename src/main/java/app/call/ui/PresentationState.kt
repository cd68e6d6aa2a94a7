package app.call.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.channel2.CallButtonLabels
import app.channel2.CallHostApi
import app.channel2.DeviceHostApi
import app.channel2.GradeKind
import app.channel2.MessengerChannelApi
import app.channel2.ResolvedLayout
import tasks.InvokeRunnable
import com.example.rtc_sdk.presentation.CallScreenActivity

/**
 * Shared presentation state: Flutter APIs, the current call screen and values kept until it exists.
 */
object PresentationState {

    var flutterApi: MessengerChannelApi? = null
    var bridgeApi: DeviceHostApi? = null
    var callApi: CallHostApi? = null
    var systemCallApi: FrameSink? = null
    var sharedState: ViewSink? = null
    
    var activity: Activity? = null
    var callScreen: CallScreenActivity? = null
    var isVisible = false
    var eventSink: CallButtonLabels? = null
    /** The button labels Dart sent last (the presentation API's name for [eventSink]). */
    var buttonLabels by ::eventSink
    
    /**
     * Layouts that arrived before a call screen existed, one per presentation context.
     */
    val pendingValues = mutableMapOf<GradeKind?, ResolvedLayout>()
    /**
     * Bound to the main looper, so posted work runs on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * Slot labels (slot id to label) that arrived before a call screen existed; entries may hold
     * null.
     */
    val pendingParams = mutableMapOf<String, String?>()

    fun runOnMainThread(action: () -> Any?) {
        // On the main thread the action runs before this returns. From any other thread it is
        // posted and runs later, so callers cannot rely on it having run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.invoke()
        } else {
            mainHandler.post(InvokeRunnable(action, 10))
        }
    }
}
