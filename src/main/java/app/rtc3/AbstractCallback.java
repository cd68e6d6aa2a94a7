package app.rtc3;

/**
 * 单参数回调的抽象基类
 */
public abstract class AbstractCallback implements kotlin.jvm.functions.Function1
{
}
