package app.reply

import android.os.Handler
import android.os.Looper
import com.antonkarpenko.ffmpegkit.b_2
import com.antonkarpenko.ffmpegkit.c_2
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ResultReplier(
    private val call: MethodCall,
    private val result: MethodChannel.Result,
) {
    /**
     * Set before posting, so a second success or error call is dropped even if the first post has
     * not run yet.
     */
    private var replied = false

    init {
        // Touches the shared main-thread handler; has no effect on replies.
        mainHandler.hasMessages(0)
    }

    companion object {

        /**
         * One main-looper handler is shared by every instance.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Posts [result.success] to the UI thread, at most once per instance.
     */
    fun success(value: Any?) {
        if (replied) return
        replied = true;

        mainHandler.post(c_2(result, value, 1))
    }

    /**
     * Posts [result.error] to the UI thread, at most once per instance.
     */
    fun error(errorCode: String, errorMessage: String? = null, errorDetails: Any? = null) {
        if (replied) return
        replied = true;

        mainHandler.post(b_2(result, errorCode, errorMessage, errorDetails, 1))
    }
}
