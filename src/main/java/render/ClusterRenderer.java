package render;

import java.util.Set;

/**
 * Draws a ClusterManager's clusters on the map.
 */
public interface ClusterRenderer {

    /** Called once the ClusterManager is set up, to hook up the marker listeners. */
    void onAdd();

    /** Replaces what is drawn with the given clusters (a set of cluster.PluginContextHolder). */
    void onClustersChanged(Set clusters);
}
