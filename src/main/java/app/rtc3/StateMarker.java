/*
 * Two distinct marker instances, FIRST and SECOND, told apart by identity.
 */
package app.rtc3;

/**
 * 状态标记对象
 */
public final class StateMarker extends MarkerBase
{
    public static final StateMarker FIRST = new StateMarker();

    public static final StateMarker SECOND = new StateMarker();
}
