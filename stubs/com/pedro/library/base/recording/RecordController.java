// Stand-in for RootEncoder's RecordController (com.pedro.library.base.recording), whose library is not served.
package com.pedro.library.base.recording;

public interface RecordController {
  interface RequestKeyFrame {
    void onRequestKeyFrame();
  }
}
