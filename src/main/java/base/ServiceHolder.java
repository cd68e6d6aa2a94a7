package base;

/** Base of the state holders that keep one service object (media.surface.SurfaceState). */
public abstract class ServiceHolder {
}
