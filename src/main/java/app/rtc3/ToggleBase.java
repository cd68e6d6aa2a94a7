/*
 * Base type holding a single mutable enabled flag that starts false.
 */
package app.rtc3;

/**
 * 切换抽象基类
 */
public abstract class ToggleBase
{
    public boolean enabled;
}
