package cluster;

/**
 * Callback interface for when a cluster item is clicked.
 */
public interface OnClusterItemClickListener {
    /**
     * Called when a cluster item is clicked.
     * This listener is called when an item is clicked.
     *
     * @param item item the item which was clicked
     * @return true if the item click was consumed by this listener
     */
    boolean onClusterItemClick(ClusterItem item);
}
