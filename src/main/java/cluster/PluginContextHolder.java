package cluster;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One cluster: the items grouped together and the map position the cluster is drawn at.
 */
public final class PluginContextHolder {

    private final LatLng position;
    private final List<ClusterItem> items = new ArrayList<>();

    public PluginContextHolder(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public Collection<ClusterItem> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    public void add(ClusterItem item) {
        items.add(item);
    }
}
