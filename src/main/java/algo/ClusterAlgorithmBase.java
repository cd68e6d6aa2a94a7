package algo;

import cluster.ClusterItem;
import cluster.PluginContextHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import projection.WorldProjection;

/**
 * Groups items by distance on the map. Each item not yet taken starts a cluster at its own
 * position, and takes every free item whose projected point lies within a box around it. The box
 * shrinks by half with each zoom level, so more, smaller clusters appear as the map zooms in.
 */
public final class ClusterAlgorithmBase {

    /** The cluster distance in points of a 256-point world tile. */
    public static final int MAX_DISTANCE_AT_ZOOM = 100;

    private static final WorldProjection PROJECTION = new WorldProjection(1.0d);

    /** The items to cluster. Change it only while holding the ClusterAlgorithmHolder lock. */
    public final Collection<ClusterItem> items = new LinkedHashSet<>();

    public Set<PluginContextHolder> getClusters(float zoom) {
        int discreteZoom = (int) zoom;
        // The box side as a share of the world's width (the projection's world is 1 wide).
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2.0d, discreteZoom) / 256.0d;
        List<ClusterItem> all = new ArrayList<>(items);
        List<projection.PluginContextHolder> points = new ArrayList<>(all.size());
        for (ClusterItem item : all) {
            points.add(PROJECTION.toPoint(item.getPosition()));
        }
        Set<PluginContextHolder> clusters = new HashSet<>();
        boolean[] taken = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) {
            if (taken[i]) {
                continue;
            }
            projection.PluginContextHolder center = points.get(i);
            PluginContextHolder cluster = new PluginContextHolder(all.get(i).getPosition());
            for (int j = i; j < all.size(); j++) {
                projection.PluginContextHolder point = points.get(j);
                if (!taken[j] && Math.abs(point.x - center.x) <= span / 2.0d && Math.abs(point.y - center.y) <= span / 2.0d) {
                    taken[j] = true;
                    cluster.add(all.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }
}
