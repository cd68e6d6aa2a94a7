/*
 * Marker subclass that only passes its delegate to the Marker constructor.
 */
package maps.model;

import com.google.android.gms.internal.maps.zzaj;

public final class ParcelableBridge extends Marker {
    public ParcelableBridge(zzaj delegate) {
        super(delegate);
    }
}
