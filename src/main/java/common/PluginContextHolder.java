package common;

/**
 * The picture editor's tool ids are held as ints counted from 1 (1 none, 2 doodle, 3 clip,
 * 5 text, 6 mosaic), with 0 meaning no tool.
 */
public final class PluginContextHolder {

    private PluginContextHolder() {
    }

    /** The 0-based position of tool id {@code value}; for example 2 (doodle) gives 1. */
    public static int ordinal(int value) {
        return value - 1;
    }
}
