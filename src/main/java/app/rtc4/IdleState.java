/*
 * Stateless idle marker, shared through the single INSTANCE.
 */
package app.rtc4;

import base.NullSafeEquals;

public final class IdleState extends NullSafeEquals {
  public static final IdleState INSTANCE = new IdleState();
}
