/*
 * Runs one of two actions on a ConfigClient as a no-argument callback: kind 0 triggers a fetch,
 * and any other kind calls each registered update listener in turn. A listener that throws is
 * logged under the SDKConfig tag and the loop moves on, so one failing listener does not stop the
 * rest from being notified.
 */
package app.rtc3;

import java.util.Iterator;

import util.Logger2;

/**
 * 配置操作：kind 为 0 时刷新配置，否则依次通知配置更新监听器
 */
public final class ConfigUpdateTask implements kotlin.jvm.functions.Function0<Object>
{
    public final int kind;
    public final ConfigClient client;

    public ConfigUpdateTask(ConfigClient configClient, int kind)
    {
        this.kind = kind;
        this.client = configClient;
    }

    @Override
    public final Object invoke()
    {
        switch ( this.kind)
        {
            case 0:
                this.client.fetch();
                return kotlin.Unit.INSTANCE;
            default:
                Iterator iterator = this.client.listeners.iterator();
                while (iterator.hasNext())
                {
                    kotlin.jvm.functions.Function0<?> action = (kotlin.jvm.functions.Function0<?>) iterator.next();
                    Object invoke = kotlin.Unit.INSTANCE;
                    try {
                        action.invoke();
                    } catch (Throwable th) {
                        // The throwable is wrapped as a Result failure, and the check below
                        // unwraps it again for logging.
                        invoke = kotlin.ResultKt.createFailure(th);
                    }


                    Throwable exceptionOrNull = invoke instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) invoke).exception : null;
                    if (exceptionOrNull != null)
                    {
                        // Only the exception message is logged, which may be null.
                        Logger2.logError("config update listener failed: ", exceptionOrNull.getMessage(), "SDKConfig");
                    }
                }
                 return kotlin.Unit.INSTANCE;
        }
    }
}
