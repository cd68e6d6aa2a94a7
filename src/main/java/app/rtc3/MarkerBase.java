package app.rtc3;

/**
 * 标记抽象类
 */
public abstract class MarkerBase
{
}
