/*
 * Callbacks through which LevelDecoder reports a level: map header and size, each tile and
 * tile-table entry, each layer and its cells, and the level id.
 */
package app.level;

public interface LevelSink {
    void onHeader(int terrainSet, int width, int tileRange, int numSides, int mapSetId, int defaultTile, int totalCells);

    void setSize(int width, int height);

    void setTile(int x, int y, int tile);

    void startLayer(int layer, int cellCount);

    void setTileType(int layer, int tile);

    void setCell(int layer, int x, int y);

    void setLevelId(int id);
}
