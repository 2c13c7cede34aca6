package game.rule;

import app.battle.Game;
import app.battle.HexPosition;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.level2.Tile;

/**
 * Holds while a player owns no base left, as a side that is out of the game: a base that carries a
 * unit still counts. The player is stored as the count the editor sets; -1 checks every player's bases.
 */
public class CounterCheck extends Condition {

    private int playerIndex;

    public CounterCheck(int playerIndex) {
        this.playerIndex = playerIndex;
    }

    public int getCount() {
        return playerIndex;
    }

    public void setCount(int playerIndex) {
        this.playerIndex = playerIndex;
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.HAS_NO_FREE_BASES;
    }

    @Override
    public int getId() {
        return 1812;
    }

    @Override
    Condition copy() {
        return new CounterCheck(playerIndex);
    }

    @Override
    boolean check(Game game, action.Action action) {
        Tile[][] tiles = game.map.getTiles();
        for (Tile[] column : tiles) {
            for (Tile tile : column) {
                if (tile != null && tile.type.canBuild && tile.isOwned() && (playerIndex == -1 || tile.owner == playerIndex)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        playerIndex = reader.readByte();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte) playerIndex);
    }

    @Override
    public String toString() {
        return "No free bases" + (playerIndex >= 0 ? " for P" + (playerIndex + 1) : "");
    }
}
