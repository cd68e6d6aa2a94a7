package cluster;

/**
 * Callback interface for when a cluster item's information window is clicked.
 */
public interface OnClusterItemInfoWindowClickListener {
    /**
     * Called when a cluster item's information window is clicked.
     *
     * @param item item the item whose information window was clicked
     */
    void onClusterItemInfoWindowClick(ClusterItem item);
}
