package app.maps.render;

import app.maps.cluster.ClusterEntry;
import app.maps.model.MapMarker;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of a cluster renderer (android-maps-utils' DefaultClusterRenderer, not served): the
 * listener of its items' info-window clicks and the cache of which item each marker shows.
 */
public class ClusterHolder {
    public ItemInfoWindowClickListener infoWindowClickListener;
    public final MarkerCache markerCache = new MarkerCache();

    public static ItemInfoWindowClickListener getInfoWindowClickListener(ClusterHolder holder) {
        return holder.infoWindowClickListener;
    }

    public static MarkerCache getMarkerCache(ClusterHolder holder) {
        return holder.markerCache;
    }

    /** Told when the info window of an item's marker is clicked. */
    public interface ItemInfoWindowClickListener {
        void onClusterItemInfoWindowClick(ClusterEntry item);
    }

    /** Which item each marker shows. */
    public static final class MarkerCache {
        public final Map<MapMarker, ClusterEntry> markerToItem = new HashMap<>();
    }
}
