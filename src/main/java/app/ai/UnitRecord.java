package app.ai;

import app.battle.HexPosition;

/**
 * A unit of a mission player as the mission editor records it. A record with an empty key names
 * only a cell (id) that the player holds.
 */
public class UnitRecord extends UnitUpdate {
    public String key = "";
    public int player;
    public HexPosition id = HexPosition.NONE;

    @Override
    public String toString() {
        return "UnitRecord{player=" + player + ", kind=" + kind + ", position=" + position + ", key='" + key + "'}";
    }
}
