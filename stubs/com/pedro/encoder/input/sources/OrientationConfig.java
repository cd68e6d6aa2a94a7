// Stand-in for RootEncoder's OrientationConfig (com.pedro.encoder.input.sources), whose library is not served.
package com.pedro.encoder.input.sources;

/** How a video source's frames are oriented before encoding. */
public final class OrientationConfig {
  public final Integer cameraOrientation;
  public final Boolean isPortrait;
  public final OrientationForced forced;

  public OrientationConfig(Integer cameraOrientation, Boolean isPortrait, OrientationForced forced) {
    this.cameraOrientation = cameraOrientation;
    this.isPortrait = isPortrait;
    this.forced = forced;
  }
}
