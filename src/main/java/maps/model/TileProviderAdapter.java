/*
 * Binder-side adapter that answers each tile request by calling the wrapped TileProvider with the
 * same x, y and zoom.
 */
package maps.model;

import com.google.android.gms.internal.maps.zzay;

public final class TileProviderAdapter extends zzay {

    public final TileProvider tileProvider;

    public TileProviderAdapter(GroundOverlayOptions groundOverlayOptions, TileProvider tileProvider) {
        this.tileProvider = tileProvider;
    }

    @Override
    public final Tile zzb(int x, int y, int zoom) {
        return this.tileProvider.getTile(x, y, zoom);
    }
}
