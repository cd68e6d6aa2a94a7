package app.rtc3;

/**
 * 无参数回调的抽象基类
 */
public abstract class SuspendAction implements kotlin.jvm.functions.Function0
{
}
