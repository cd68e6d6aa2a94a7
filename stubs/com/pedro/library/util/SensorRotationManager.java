// Stand-in for RootEncoder's SensorRotationManager (com.pedro.library.util), whose library is not served.
package com.pedro.library.util;

public class SensorRotationManager {
  public interface RotationChangedListener {
    void onRotationChanged(int rotation, boolean isPortrait);
  }
}
