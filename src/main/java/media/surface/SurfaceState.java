/*
 * A ServiceHolder that also carries a mutable Android Surface field.
 */
package media.surface;

import android.view.Surface;

import base.ServiceHolder;

public final class SurfaceState extends ServiceHolder {
    public Surface surface;

}
