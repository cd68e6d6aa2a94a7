package markers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of markers shown on the map (the cluster markers, or the single-item markers), with the
 * click listeners for them. Its ClusterContext routes each marker's clicks here.
 */
public final class ClusterCache {

    private final ClusterContext context;
    private final List<Marker> markers = new ArrayList<>();
    public GoogleMap.OnMarkerClickListener markerClickListener;
    public GoogleMap.OnInfoWindowClickListener infoWindowClickListener;

    public ClusterCache(ClusterContext context) {
        this.context = context;
    }

    public void add(Marker marker) {
        markers.add(marker);
        context.owners.put(marker, this);
    }

    /** Takes every marker of this group off the map. */
    public void clear() {
        for (Marker marker : markers) {
            marker.remove();
            context.owners.remove(marker);
        }
        markers.clear();
    }
}
