/*
 * Defines a zero default constant and loads the GMT time zone once at class initialization.
 */
package app.timezone;

import java.util.TimeZone;

public abstract class TimeZoneConstants {
  public static final int DEFAULT_VALUE = 0;

  static {
    TimeZone.getTimeZone("GMT");
  }
}
