package render;

import android.content.Context;

import cluster.ClusterItem;
import cluster.ClusterManager;
import cluster.PluginContextHolder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws each cluster of at least MIN_CLUSTER_SIZE items as one marker titled with its item count,
 * and the items of smaller clusters as markers of their own. Clicks on them go to the
 * ClusterManager's cluster and item listeners.
 */
public final class DefaultClusterRenderer implements ClusterRenderer {

    public static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final ClusterManager clusterManager;
    /** The item each single-item marker shows. */
    public final Map<Marker, ClusterItem> markerToItem = new HashMap<>();
    /** The cluster each cluster marker shows. */
    public final Map<Marker, PluginContextHolder> markerToCluster = new HashMap<>();

    /** The context is not needed: markers use the map's default icon. */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager) {
        this.map = map;
        this.clusterManager = clusterManager;
    }

    @Override
    public void onAdd() {
        clusterManager.clusterItemCache.markerClickListener = marker ->
                clusterManager.clusterItemClickListener != null
                        && clusterManager.clusterItemClickListener.onClusterItemClick(markerToItem.get(marker));
        clusterManager.clusterItemCache.infoWindowClickListener = marker -> {
            if (clusterManager.infoWindowClickListener != null) {
                clusterManager.infoWindowClickListener.onClusterItemInfoWindowClick(markerToItem.get(marker));
            }
        };
        clusterManager.clusterCache.markerClickListener = marker ->
                clusterManager.clusterClickListener != null
                        && clusterManager.clusterClickListener.onClusterClick(markerToCluster.get(marker));
    }

    @Override
    public void onClustersChanged(Set clusters) {
        clusterManager.clusterCache.clear();
        clusterManager.clusterItemCache.clear();
        markerToItem.clear();
        markerToCluster.clear();
        for (Object each : clusters) {
            PluginContextHolder cluster = (PluginContextHolder) each;
            if (cluster.getSize() < MIN_CLUSTER_SIZE) {
                for (ClusterItem item : cluster.getItems()) {
                    Marker marker = map.addMarker(new MarkerOptions().position(item.getPosition()));
                    if (marker != null) {
                        clusterManager.clusterItemCache.add(marker);
                        markerToItem.put(marker, item);
                    }
                }
            } else {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(cluster.getPosition())
                        .title(String.valueOf(cluster.getSize())));
                if (marker != null) {
                    clusterManager.clusterCache.add(marker);
                    markerToCluster.put(marker, cluster);
                }
            }
        }
    }
}
