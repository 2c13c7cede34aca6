/*
 * Counts, for one unit type, how many were bought and how many were killed on the enemy side and
 * on the own side. Entries are identified solely by unitId, so a set holds one entry per unit.
 * They come from a comma-separated text form through parse and parseAll, or from four shorts
 * through readFields. GamePlayerStats drives the snapshot and reset methods in step with its own
 * totals.
 */
package app.battle;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.valratro.XmlSerializable;
import java.util.Set;

public class GamePlayerUnitStats extends BinarySerializer implements XmlSerializable, Coordinate {
    public int unitId;
    public int purchasedCount;
    public int enemyKilled;
    public int friendlyKilled;
    private GamePlayerUnitStats snapshot;

    public GamePlayerUnitStats() {
    }

    /**
     * Expects exactly four comma-separated integers: unitId, purchased, enemy killed, friendly
     * killed. For example, "12,3,5,1" gives unit 12 with 3 bought, 5 enemy kills and 1 friendly
     * kill. Any other part count returns null, and a non-numeric part throws
     * NumberFormatException.
     */
    public static GamePlayerUnitStats parse(final String input) {
        GamePlayerUnitStats gamePlayerUnitStats = null;
        final String[] split = input.split(",");
        if (split.length == 4) {
            gamePlayerUnitStats = new GamePlayerUnitStats();
            gamePlayerUnitStats.unitId = Integer.parseInt(split[0]);
            gamePlayerUnitStats.purchasedCount = Integer.parseInt(split[1]);
            gamePlayerUnitStats.enemyKilled = Integer.parseInt(split[2]);
            gamePlayerUnitStats.friendlyKilled = Integer.parseInt(split[3]);
        }
        return gamePlayerUnitStats;
    }

    /**
     * Entries are separated by semicolons, and the set is cleared first. A null input leaves the
     * set empty; an empty string yields one part that parse rejects. Because equality is by
     * unitId, a repeated unit keeps its first entry.
     */
    public static void parseAll(final String input, final Set<GamePlayerUnitStats> set) {
        set.clear();
        if (input != null) {
            final String[] split = input.split(";");
            for (int length = split.length, i = 0; i < length; ++i) {
                final GamePlayerUnitStats parse = parse(split[i]);
                if (parse != null) {
                    set.add(parse);
                }
            }
        }
    }

    /**
     * One level deep; a second save overwrites the first.
     */
    public void saveSnapshot() {
        (this.snapshot = new GamePlayerUnitStats()).copyFrom(this);
    }

    public void copyFrom(final GamePlayerUnitStats gamePlayerUnitStats) {
        if (gamePlayerUnitStats == null) {
            return;
        }
        this.unitId = gamePlayerUnitStats.unitId;
        this.purchasedCount = gamePlayerUnitStats.purchasedCount;
        this.enemyKilled = gamePlayerUnitStats.enemyKilled;
        this.friendlyKilled = gamePlayerUnitStats.friendlyKilled;
    }

    /**
     * Coordinate view: getRow gives enemyKilled, getColumn friendlyKilled and getDepth unitId.
     */
    @Override
    public int getRow() {
        return this.enemyKilled;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and hashCode use only unitId, so unitId must not change while the entry sits in
        // a hash set.
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final GamePlayerUnitStats gamePlayerUnitStats = (GamePlayerUnitStats) o;
        return this.unitId == gamePlayerUnitStats.unitId;
    }

    @Override
    public int getColumn() {
        return this.friendlyKilled;
    }

    @Override
    public int hashCode() {
        return this.unitId;
    }

    @Override
    public int getDepth() {
        return this.unitId;
    }

    @Override
    public void readFields(final ByteArrayReader byteArrayReader) {
        // Each count travels as a short, so values outside -32768..32767 wrap on write; for
        // example, 40000 is read back as -25536.
        this.unitId = byteArrayReader.readShort();
        this.purchasedCount = byteArrayReader.readShort();
        this.enemyKilled = byteArrayReader.readShort();
        this.friendlyKilled = byteArrayReader.readShort();
    }

    @Override
    public String toString() {
        return "GamePlayerUnitStats{unitId=" + this.unitId + ", purchasedCount=" + this.purchasedCount + ", enemyKilled=" + this.enemyKilled + ", friendlyKilled=" + this.friendlyKilled + '}';
    }

    @Override
    public void writeFields(final ByteArrayWriter byteArrayWriter) {
        byteArrayWriter.writeShort((short) this.unitId);
        byteArrayWriter.writeShort((short) this.purchasedCount);
        byteArrayWriter.writeShort((short) this.enemyKilled);
        byteArrayWriter.writeShort((short) this.friendlyKilled);
    }

    public void resetCounters() {
        // Only the kill counters are cleared; purchasedCount and unitId are kept.
        this.enemyKilled = 0;
        this.friendlyKilled = 0;
    }

    public void restoreSnapshot() {
        this.copyFrom(this.snapshot);
        this.snapshot = null;
    }
}
