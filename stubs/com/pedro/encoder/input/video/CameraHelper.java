// Stand-in for RootEncoder's CameraHelper (com.pedro.encoder.input.video), whose library is not served.
package com.pedro.encoder.input.video;

public final class CameraHelper {
  private CameraHelper() {}

  public enum Facing { BACK, FRONT }
}
