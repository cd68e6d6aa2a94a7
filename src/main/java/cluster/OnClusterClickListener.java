package cluster;

/**
 * Callback interface for when a cluster is clicked.
 */
public interface OnClusterClickListener {
    /**
     * Called when a cluster is clicked. Return true to indicate that the event was handled.
     * @param cluster the cluster inside the click
     */
    boolean onClusterClick(PluginContextHolder cluster);
}
