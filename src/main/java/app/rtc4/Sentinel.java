/*
 * Two distinct stateless marker instances, FIRST and SECOND.
 */
package app.rtc4;

import base.NullSafeEquals;

public final class Sentinel extends NullSafeEquals {
  public static final Sentinel FIRST = new Sentinel();
  public static final Sentinel SECOND = new Sentinel();
}
