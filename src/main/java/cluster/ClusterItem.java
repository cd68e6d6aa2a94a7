package cluster;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on the map that the cluster algorithm groups with its neighbours.
 */
public interface ClusterItem {

    /** Where the item sits on the map. */
    LatLng getPosition();
}
