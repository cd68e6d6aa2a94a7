package app.rtc3;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程 Handler 包装类，创建失败时 Handler 为 null
 */
public final class MainHandlerHolder
{
    public final Handler mainHandler;

    {
        Object handler;
        try {
            handler = new Handler(Looper.getMainLooper());
        } catch (Throwable e) {
            handler = kotlin.ResultKt.createFailure(e);
        }

        // If construction fails, mainHandler is null, so callers must check it before posting.
        this.mainHandler = handler instanceof kotlin.Result.Failure ? null : (Handler)handler;
    }

    /**
     * Posts the block to the main thread. Without a handler, or when the post is refused, the block
     * runs on the calling thread, so it still runs.
     */
    public final void post(kotlin.jvm.functions.Function0<?> block) {
        Handler handler = this.mainHandler;
        if (handler == null || !handler.post(new tasks.InvokeRunnable(block, 5))) {
            block.invoke();
        }
    }
}
