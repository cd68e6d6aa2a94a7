/*
 * Supplies a tile for x, y and zoom; NO_TILE is a shared constant with width and height -1 and
 * null data.
 */
package maps.model;

public interface TileProvider {
    public static final Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int z);
}
