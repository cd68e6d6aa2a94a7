/*
 * Builds a path from line segments while tracking heading. lineTo appends a LinePath to
 * pathCommands, works out the segment's angle from the last point with ShapeAngle, and calls
 * rotateTo. rotateTo may add an arc group for the turn to rotationArcs. lineTo then records the
 * angle there and moves lastX and lastY to the new point. drawTo replays the stored commands onto
 * an android Path through a matrix. reset clears both lists and sets the start point and angles,
 * and the no-argument constructor runs it with 0, 270, 0.
 */
package anim.keyframe;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;

import app.shape.ArcShapePath;
import app.shape.LinePath;
import app.shape.ShapeAngle;
import app.shape.ShapePath;
import app.shape.ShapePathGroup;

public final class PathBuilder {
    public float lastX;
    public float lastY;

    public float startAngle;
    public float currentAngle;
    public float angleOffset;

    public Object pathCommands;

    public Object rotationArcs;

    public PathBuilder() {
        pathCommands = new ArrayList<>();
        rotationArcs = new ArrayList<>();
        reset(0, 270, 0);
    }

    public void rotateTo(float destinationAngle) {
        if (currentAngle == destinationAngle) {
            return; // no need to draw arcs
        }

        // Turn measured clockwise in the 0 to 359 range. Example: from 350 to 10 gives (10 - 350 +
        // 360) % 360 = 20.
        float rotationAngle = (destinationAngle - currentAngle + 360) % 360;

        // turns wider than 180 degrees get no arc
        if (rotationAngle > 180)
            return;

        // The arc starts and ends at the current point, so only its start and sweep angles carry
        // the turn.
        ArcShapePath arc = new ArcShapePath(lastX, lastY, lastX, lastY);
        arc.startAngle = currentAngle;
        arc.swipeAngle = rotationAngle;
        ((ArrayList) rotationArcs).add(new ShapePathGroup(arc));

        currentAngle = destinationAngle;
    }

    public void drawTo(Matrix offsetMatrix, Path outPath) {
        ArrayList commands = (ArrayList) pathCommands;
        int size = commands.size();
        for (int i = 0; i < size; i++) {
            ((ShapePath) commands.get(i)).applyToPath(offsetMatrix, outPath);
        }
    }

    public void lineTo(float x, float y) {
        LinePath line = new LinePath();
        line.x = x;
        line.y = y;
        ((ArrayList) pathCommands).add(line);

        ShapeAngle angle = new ShapeAngle(line, lastX, lastY);
        // The destination and the end angle are the same value: the segment angle plus 270.
        float destinationAngle = (270 + angle.getAngle());
        float endAngle = angle.getAngle() + 270;

        rotateTo(destinationAngle);
        ((ArrayList) rotationArcs).add(angle);

        currentAngle = endAngle;

        lastX = x;
        lastY = y;
    }

    public void reset(float lineWidth, float destinationAngle, float offsetAngle) {
        // The lineWidth argument sets both startAngle and the starting y position.
        startAngle = lineWidth;
        lastX = 0;
        lastY = lineWidth;

        currentAngle = destinationAngle;
        // Example: a destination of 270 with an offset of 120 gives (270 + 120) % 360 = 30.
        angleOffset = (destinationAngle + offsetAngle) % 360;

        ((ArrayList) pathCommands).clear();
        ((ArrayList) rotationArcs).clear();
    }

    public PathBuilder(int ignored) {}
}
