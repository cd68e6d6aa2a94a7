package markers;

import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows which ClusterCache each marker on the map belongs to, and hands a marker's clicks to the
 * listeners of that cache.
 */
public class ClusterContext {

    /** The cache each shown marker belongs to. ClusterCache keeps it up to date. */
    final Map<Marker, ClusterCache> owners = new HashMap<>();

    public void onInfoWindowClick(Marker marker) {
        ClusterCache cache = owners.get(marker);
        if (cache != null && cache.infoWindowClickListener != null) {
            cache.infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Returns true when the owning cache's listener handled the click. */
    public boolean onMarkerClick(Marker marker) {
        ClusterCache cache = owners.get(marker);
        return cache != null && cache.markerClickListener != null && cache.markerClickListener.onMarkerClick(marker);
    }
}
