/*
 * Runs when a WhepClient job completes and clears the client's reference to that job, but only
 * while the field still points at the same job. kind picks the field: 0 for reconnectJob, 1 for
 * backoffJob, any other value for statsJob.
 */
package app.rtc3;

/**
 * 任务结束回调：清除 WhepClient 中仍指向该任务的引用
 */
public final class CallbackCleanup implements kotlin.jvm.functions.Function1
{
    public final WhepClient session;
    public final kotlinx.coroutines.Job operation;
    public final int kind;

    public CallbackCleanup(WhepClient whepClient, kotlinx.coroutines.Job job, int kind)
    {
        this.kind = kind;
        this.session = whepClient;
        this.operation = job;
    }

    /**
     * The throwable argument is ignored, so success, failure and cancellation all clear the
     * reference the same way.
     */
    @Override
    public final Object invoke(Object th)
    {
        switch (this.kind)
        {
            case 0:
                WhepClient whepClient = this.session;
                // The identity check keeps an old job's completion from clearing a newer job that
                // has already replaced it in the field.
                if (whepClient.reconnectJob == this.operation)
                {
                    whepClient.reconnectJob = null;
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                WhepClient whepClient2 = this.session;
                if (whepClient2.backoffJob == this.operation)
                {
                    whepClient2.backoffJob = null;
                }
                return kotlin.Unit.INSTANCE;
            default:
                WhepClient whepClient3 = this.session;
                if (whepClient3.statsJob == this.operation)
                {
                    whepClient3.statsJob = null;
                }
                return kotlin.Unit.INSTANCE;
        }
    }

}
