package app.rtc3;

// Attribute resource ids.
public abstract class AttrIds {
  /**
   * Resource ids in fixed order; read them by index only.
   */
  public static final int[] ATTR_IDS = {2130968646, 2130969218, 2130969219};
}
