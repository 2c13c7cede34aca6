package app.battle;

import app.maps.GameMap;
import app.request2.MapExportRequest;

/**
 * Uploads a game's map as a user map.
 */
public class GameExporter {

    /** Builds an editor map from the game's settings and sends it to the server. */
    public static void export(Game game) {
        GameMap map = new GameMap();
        map.loadSettings(game.getMap());
        new MapExportRequest(map).execute();
    }
}
