/*
 * Counts the map's buildable, owned tiles on each check, for one player or for all when
 * playerIndex is -1. It then compares that number with count using the stored comparison. As a
 * Constraint it can recur: grow moves count on by the interval, and copy keeps the interval and
 * stop value through copyState. The saved form is the Constraint fields, then the comparison
 * ordinal as a byte, the count as an int and the player as one byte.
 */
package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.level2.Tile;

/**
 * Compares the number of bases a player owns with a count. The player is what the editor calls
 * the base count; -1 counts the bases of every player.
 */
public class CountCompare extends Constraint {

    private Comparison comparison;
    private int count;
    /**
     * A zero-based player number that toString shows plus one, so 0 reads as P1; -1 matches every
     * owner.
     */
    private int playerIndex;

    public CountCompare(Comparison comparison, int count, int playerIndex) {
        this.comparison = comparison;
        this.count = count;
        this.playerIndex = playerIndex;
    }

    public Comparison getComparison() {
        return comparison;
    }

    public void setComparison(Comparison comparison) {
        this.comparison = comparison;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getBaseCount() {
        return playerIndex;
    }

    public void setBaseCount(int playerIndex) {
        this.playerIndex = playerIndex;
    }

    @Override
    public int getValue() {
        return count;
    }

    @Override
    public void grow() {
        // getStep returns the interval, so count 3 with interval 2 next waits for 5; a negative
        // interval counts down instead.
        count += getStep();
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.OWNS_BASES;
    }

    @Override
    public int getId() {
        return 1813;
    }

    @Override
    Condition copy() {
        return copyState(new CountCompare(comparison, count, playerIndex));
    }

    @Override
    boolean check(Game game, action.Action action) {
        int bases = 0;
        // Null tiles are skipped. For example, with playerIndex 1 and owned buildable tiles held
        // by players 0, 1 and 1, bases is 2, and EQUALS with count 2 holds.
        for (Tile[] column : game.map.getTiles()) {
            for (Tile tile : column) {
                if (tile != null && tile.type.canBuild && tile.isOwned() && (playerIndex == -1 || tile.owner == playerIndex)) {
                    bases++;
                }
            }
        }
        return comparison.test(bases, count);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        comparison = Comparison.values()[reader.readByte()];
        count = reader.readInt();
        // One byte holds the player, and a saved -1 reads back as -1, so it still means every
        // player.
        playerIndex = reader.readByte();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte) comparison.ordinal());
        writer.writeInt(count);
        writer.writeByte((byte) playerIndex);
    }

    @Override
    public String toString() {
        return "Owns bases" + (playerIndex >= 0 ? ": P" + (playerIndex + 1) : ":") + " " + comparison + " " + count;
    }
}
