package algo;

import cluster.ClusterItem;
import cluster.PluginContextHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the clusters of each whole zoom level, so panning or small zoom changes reuse them. The
 * cache is dropped whenever the wrapped algorithm's items differ from the ones it was built from.
 */
public final class ClusterAlgorithmDecorator {

    private final ClusterAlgorithmBase algorithm;
    private final Map<Integer, Set<PluginContextHolder>> cache = new HashMap<>();
    private final Set<ClusterItem> cachedItems = new HashSet<>();

    public ClusterAlgorithmDecorator(ClusterAlgorithmBase algorithm) {
        this.algorithm = algorithm;
    }

    public synchronized Set<PluginContextHolder> getClusters(float zoom) {
        int discreteZoom = (int) zoom;
        if (cachedItems.size() != algorithm.items.size() || !cachedItems.containsAll(algorithm.items)) {
            cache.clear();
            cachedItems.clear();
            cachedItems.addAll(algorithm.items);
        }
        Set<PluginContextHolder> clusters = cache.get(discreteZoom);
        if (clusters == null) {
            clusters = algorithm.getClusters(discreteZoom);
            cache.put(discreteZoom, clusters);
        }
        return clusters;
    }
}
