/*
 * Lazily loads tilesets from AssetCache and caches them per Terrain, in arrays indexed by ordinal.
 * Overlay tilesets for every terrain are built together on the first seasonTileset call, while
 * path tilesets are fetched one terrain at a time on first request.
 */
package app.level2;

import anim.Gob;
import anim.GobSet;
import app.asset.AssetCache;
import app.maps.Terrain;

public class TilesetCache {
    private final GobSet[] pathTilesets = new GobSet[Terrain.values().length];
    private final GobSet[] seasonTilesets = new GobSet[Terrain.values().length];

    public GobSet seasonTileset(Terrain terrain) {
        // An empty slot 0 marks the first call; the loop fills every slot, and all terrains except
        // winter share the single overlay GobSet.
        if (this.seasonTilesets[0] == null) {
            GobSet overlayTileset = AssetCache.getCachedNode("tiles/tiles_overlay.rsc");
            for (Terrain terrainSet : Terrain.values()) {
                GobSet terrainTileset;
                if (terrainSet == Terrain.WINTER) {
                    // Winter uses a copy of the overlay with tile 8 in place of tile 7
                    GobSet winterTilesetGob = new GobSet();
                    winterTilesetGob.image = overlayTileset.image;
                    Gob[] gobs = overlayTileset.getGobs();
                    Gob[] newGobs = new Gob[gobs.length];
                    // Copying the reference array leaves the shared overlay's own array intact
                    // when slot 7 is replaced; the Gob objects stay shared, and the overlay needs
                    // at least nine.
                    System.arraycopy(gobs, 0, newGobs, 0, gobs.length);
                    newGobs[7] = newGobs[8];
                    winterTilesetGob.setGobs(newGobs);
                    terrainTileset = winterTilesetGob;
                } else {
                    terrainTileset = overlayTileset;
                }
                this.seasonTilesets[terrainSet.ordinal()] = terrainTileset;
            }
        }
        return this.seasonTilesets[terrain.ordinal()];
    }

    public GobSet pathTileset(Terrain terrain) {
        int terrainIndex = terrain.ordinal();
        if (this.pathTilesets[terrainIndex] == null) {
            this.pathTilesets[terrainIndex] = AssetCache.getCachedNode(terrain.tilesetPath);
        }
        return this.pathTilesets[terrainIndex];
    }
}
