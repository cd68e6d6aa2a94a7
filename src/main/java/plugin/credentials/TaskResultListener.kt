package plugin.credentials

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import passkeyapi.ReplyWrapper

/**
 * Registered for both outcomes of a Play services task: the task's value is sent as the answer,
 * a failure goes through the reply's error form.
 */
class TaskResultListener(@JvmField val result: ReplyWrapper) : OnSuccessListener<Any?>, OnFailureListener {
    override fun onSuccess(value: Any?) {
        result.results.add(0, value)
        result.channelReply.reply(result.results)
    }

    override fun onFailure(e: Exception) {
        result.onError(e)
    }
}
