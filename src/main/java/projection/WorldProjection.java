/*
 * Converts between latitude and longitude and a square Web Mercator world whose side is
 * worldWidth. x grows east from longitude -180, and y grows south from the top edge. toPoint and
 * toLatLng invert each other. For example, with worldWidth 256, latitude 0 and longitude 0 map to
 * (128, 128).
 */
package projection;

import com.google.android.gms.maps.model.LatLng;

public final class WorldProjection {

    public final double worldWidth;

    public WorldProjection(double d) {
        this.worldWidth = d;
    }

    public final LatLng toLatLng(PluginContextHolder point) {
        double x = point.x;
        double d = this.worldWidth;
        double latitude = 90.0d - Math.toDegrees(Math.atan(Math.exp(-(0.5d - point.y / d) * 2.0d * 3.141592653589793d)) * 2.0d);
        return new LatLng(latitude, (x / d - 0.5d) * 360.0d);
    }

    public final PluginContextHolder toPoint(LatLng latLng) {
        double d3 = (latLng.longitude / 360.0d) + 0.5d;
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double d6 = Math.log((1.0d + sin) / (1.0d - sin)) * 0.5d / -6.283185307179586d + 0.5d;
        double d5 = this.worldWidth;
        return new PluginContextHolder(d3 * d5, d6 * d5);
    }
}
