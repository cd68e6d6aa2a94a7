/*
 * Holds one SharedState, created once when the class is loaded.
 */
package app.shape;

import support.SharedState;

public abstract class ShapeAppearanceUtils {
    public static final SharedState sharedLogger = new SharedState();
}
