// Stand-in for RootEncoder's Camera2ApiManager (com.pedro.encoder.input.video), whose library is not served.
package com.pedro.encoder.input.video;

import android.hardware.camera2.CameraCaptureSession;
import kotlin.Unit;

public class Camera2ApiManager {
  protected volatile CameraCaptureSession cameraCaptureSession;

  public CameraCaptureSession getCameraCaptureSession() { return cameraCaptureSession; }

  /** Session-configured callback: keeps the capture session the camera now runs in. */
  public static Object c(Camera2ApiManager manager, CameraCaptureSession session) {
    manager.cameraCaptureSession = session;
    return Unit.INSTANCE;
  }
}
