package choreography

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Creates asynchronous handlers through reflection on Handler.createAsync.
 */
object AsyncHandlers {

    init {
        // Main-looper executor; null when the async handler cannot be created
        val handlerExecutor = try {
            HandlerExecutor(createAsyncHandler(Looper.getMainLooper()), false)
        } catch (e: Throwable) {
            null
        }
    }

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createAsyncHandler(loop: Looper): Handler {
        // createAsync is static, so invoke gets a null receiver. It throws if Handler lacks that
        // method, and the init block catches that as Throwable.
        return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, loop) as Handler
    }

}
