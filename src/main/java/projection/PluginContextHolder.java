package projection;

/**
 * A point on the flat world of a WorldProjection.
 */
public final class PluginContextHolder {

    public final double x;
    public final double y;

    public PluginContextHolder(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
