/*
 * Fills an array sized to the number of StreamMode constants so a switch over stream modes can use
 * case numbers. Slots 0, 2, 3 and 4 get 1 to 4. Slot 1 and any later slots stay 0, which no case
 * number uses.
 */
package app.rtc3;

// Ordinal lookup table for switches over StreamMode.
public abstract class ModeSwitchMap {
  public static final int[] $SwitchMap$app$rtc3$StreamMode;

  static {
    int[] map = new int[StreamMode.values().length];
    try {
      StreamMode mode = StreamMode.LIVE;
      map[0] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      StreamMode mode = StreamMode.LIVE;
      map[2] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      StreamMode mode = StreamMode.LIVE;
      map[3] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      StreamMode mode = StreamMode.LIVE;
      map[4] = 4;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$app$rtc3$StreamMode = map;
  }
}
