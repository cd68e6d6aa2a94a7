// Stand-in for Agora's VideoCanvas (io.agora.rtc2.video), whose SDK's native core cannot load on the JVM.
package io.agora.rtc2.video;

import android.view.View;

/** Where one uid's video is drawn; a null view detaches it. */
public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
