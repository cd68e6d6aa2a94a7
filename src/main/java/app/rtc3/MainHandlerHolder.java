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
            handler = rd.a_2.f(e);
        }

        // If construction fails, mainHandler is null, so callers must check it before posting.
        this.mainHandler = handler instanceof al.j_2 ? null : (Handler)handler;
    }
}
