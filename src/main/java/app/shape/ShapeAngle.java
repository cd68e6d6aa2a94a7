/*
 * Measures the angle of the line from a start point to a line segment's end.
 */
package app.shape;

public final class ShapeAngle extends ShapeBase {
    public final LinePath endPoint;
    public final float startX;
    public final float startY;

    public ShapeAngle(LinePath linePath, float startX, float startY) {
        this.endPoint = linePath;
        this.startX = startX;
        this.startY = startY;
    }

    public final float getAngle() {
        // atan keeps results within -90..90 degrees. Equal x values give ±90, and identical points
        // give NaN.
        return (float) Math.toDegrees(Math.atan((this.endPoint.y - this.startY) / (this.endPoint.x - this.startX)));
    }
}
