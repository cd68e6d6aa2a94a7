/*
 * Marker whose setters write straight into fields inherited from MarkerBase, with no range or null
 * checks. The position alone goes through the base class's update method.
 */
package maps.model;

import com.google.android.gms.maps.model.LatLng;

public final class MarkerDelegate extends MarkerBase {
    @Override
    public final void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public final void setAnchor(float anchorU, float anchorV) {
        // Anchor values are stored as given; nothing limits them to any range.
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    @Override
    public final void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public final void setFlat(boolean flat) {
        this.flat = flat;
    }

    @Override
    public final void setIcon(BitmapDescriptorHolder icon) {
        this.icon = icon;
    }

    /**
     * The info-window anchor is kept separately from the icon anchor set above.
     */
    @Override
    public final void setInfoWindowAnchor(float infoWindowAnchorU, float infoWindowAnchorV) {
        this.infoWindowAnchorU = infoWindowAnchorU;
        this.infoWindowAnchorV = infoWindowAnchorV;
    }

    @Override
    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public final void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    @Override
    public final void setTitle(String title) {
        this.title = title;
    }

    @Override
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public final void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Unlike the other setters, this one delegates, so any extra work the base does on a position
     * change happens here.
     */
    public final void setPosition(LatLng latLng) {
        super.updatePosition(latLng);
    }
}
