package base;

/**
 * Common base of the call's connection states in app.rtc4 (IdleState, ConnectedState, Failed and
 * the two Sentinel markers). It adds no members; each state defines its own equality.
 */
public abstract class NullSafeEquals {
}
