/*
 * Holds an atomic alive flag that starts as true and can be read or changed from any thread.
 */
package app.rtc3;

import java.util.concurrent.atomic.AtomicBoolean;

import app.media4.MediaFactory;

/**
 * 活动状态标志
 */
public final class ActiveFlag
{
    public final AtomicBoolean alive = new AtomicBoolean(true);

    public ActiveFlag(MediaFactory factory)
    {
    }
}
