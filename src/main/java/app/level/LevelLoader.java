package app.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.asset.AssetLoader;
import app.config.GameConfig;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.maps.Terrain;

/**
 * Builds the settings of a built-in level from its file (maps/levels/*.level). The low twelve
 * bits of a tile are its tile type id, 0 for no tile. A layer names an owner in its upper five
 * bits and what stands on its cells in the lower five: 0 a base, any other value a unit type.
 */
public class LevelLoader extends LevelDecoder {
    private final BattleSettings settings;

    private LevelLoader(BattleSettings settings) {
        this.settings = settings;
    }

    public static BattleSettings load(MapInfo info) {
        BattleSettings settings = new BattleSettings(info);
        loadInto(settings);
        return settings;
    }

    /**
     * Reads the level file that the settings' map info names into these settings.
     */
    public static void loadInto(BattleSettings settings) {
        DataInputStream input = AssetLoader.openDataInput(settings.mapInfo.fileName);
        try {
            new LevelLoader(settings).load(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The level's terrain set, its number of sides and its map set; a level file has no credits, so
     * its start credits and credits per base are the rules file's.
     */
    @Override
    public void onHeader(int terrainSet, int width, int tileRange, int numSides, int mapSetId, int defaultTile, int totalCells) {
        settings.playerCount = (short) numSides;
        settings.mapInfo.maxPlayers = settings.playerCount;
        settings.mapInfo.setTerrain(Terrain.fromOrdinal(terrainSet));
        settings.mapInfo.localId = mapSetId;
        settings.timeLimit = GameConfig.startGold;
        settings.unitLimit = GameConfig.incomePerTurn;
    }

    @Override
    public void setSize(int width, int height) {
        settings.setSize(width, height);
    }

    @Override
    public void setTile(int x, int y, int tile) {
        settings.setTile(x, y, tile & 0xFFF);
    }

    @Override
    public void setCell(int layer, int x, int y) {
        int owner = layer >> 5;
        int kind = layer & 31;
        if (kind == 0) {
            settings.addBasePosition(owner, x, y);
        } else {
            settings.addUnitPosition(owner, kind, x, y);
        }
    }
}
