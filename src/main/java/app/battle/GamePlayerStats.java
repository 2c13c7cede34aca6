/*
 * Keeps one player's battle tallies: credits spent, units lost and killed with their costs,
 * minutes played, and a per-unit breakdown held as GamePlayerUnitStats keyed by unit id.
 * GamePlayer.updateStats feeds recordKill and recordLoss, and start and stop drive the clock.
 * saveSnapshot and restoreSnapshot roll the totals and each unit entry back together. Values come
 * in from markup through loadFrom or from a binary stream through readFields, and the UnitHolder
 * getters expose the totals through that interface.
 */
package app.battle;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.maps.ColorScheme;
import app.valratro.MarkupReader;
import app.valratro.XmlSerializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GamePlayerStats extends BinarySerializer implements XmlSerializable, UnitHolder {
    private int creditSpent;
    private int numUnitsLost;
    private int costUnitsLost;
    private int numUnitsKilled;
    private int costUnitsKilled;
    private int timeUsedInMin;
    private long startTime;
    /**
     * One level deep: saving again replaces it, and restoreSnapshot clears it.
     */
    private GamePlayerStats snapshot;
    public Set<GamePlayerUnitStats> unitStats;
    /**
     * Decides in readFields and writeFields whether the per-unit list is in the stream, so the
     * writer and reader must share a category.
     */
    public final Category context;
    
    public GamePlayerStats(final Category category) {
        this.unitStats = new HashSet<GamePlayerUnitStats>();
        this.context = category;
    }
    
    public void addCreditSpent(final int amount) {
        this.creditSpent += amount;
    }

    public void addSpent(final int amount) {
        this.addCreditSpent(amount);
    }

    public void removeSpent(final int amount) {
        this.subtractCreditSpent(amount);
    }

    /** Clears the counters for a fresh count, as a replay does. */
    public void initialize() {
        // Unlike stop, any running time is dropped, not added.
        this.resetStats();
        this.startTime = 0;
    }

    /** Starts the clock of the time the player uses. */
    public void start() {
        // Calling start again while running restarts from now, discarding the minutes not yet
        // added.
        this.startTime = System.currentTimeMillis();
    }

    public boolean isStarted() {
        // 0 is the not-running marker that stop and initialize rely on.
        return this.startTime != 0;
    }

    /** Stops the clock and adds the minutes it ran to the time used. */
    public void stop() {
        if (this.startTime != 0) {
            // Adds whole minutes only: a run of 150000 ms adds 2 and drops the remaining 30
            // seconds.
            this.timeUsedInMin += (int) ((System.currentTimeMillis() - this.startTime) / 60000L);
            this.startTime = 0;
        }
    }
    
    public boolean hasSnapshot() {
        return this.snapshot != null;
    }
    
    /**
     * Attributes are looked up by numeric keys. parseAll clears unitStats before adding the parsed
     * entries, so the set is replaced, not merged.
     */
    public void loadFrom(final MarkupReader markupReaderObserver) {
        this.creditSpent = markupReaderObserver.getIntAttr((short)159);
        this.numUnitsKilled = markupReaderObserver.getIntAttr((short)209);
        this.numUnitsLost = markupReaderObserver.getIntAttr((short)210);
        this.costUnitsKilled = markupReaderObserver.getIntAttr((short)225);
        this.costUnitsLost = markupReaderObserver.getIntAttr((short)226);
        this.timeUsedInMin = markupReaderObserver.getIntAttr((short)341);
        GamePlayerUnitStats.parseAll(markupReaderObserver.getStringAttr((short)340), this.unitStats);
    }
    
    public void resetStats() {
        this.setAll(0, 0, 0, 0, 0, 0);
        // Per-unit entries are kept and only their kill counters are zeroed; purchasedCount
        // survives.
        for (final GamePlayerUnitStats gamePlayerUnitStats : this.unitStats) {
            gamePlayerUnitStats.resetCounters();
        }
    }
    
    public void restoreSnapshot() {
        // Without a saved snapshot, copyFrom(null) does nothing and the totals stay as they are.
        this.copyFrom(this.snapshot);
        this.snapshot = null;
        // Entries added after saveSnapshot have no snapshot of their own and keep their current
        // counts.
        for (final GamePlayerUnitStats gamePlayerUnitStats : this.unitStats) {
            gamePlayerUnitStats.restoreSnapshot();
        }
    }
    
    public void saveSnapshot() {
        (this.snapshot = new GamePlayerStats(this.context)).copyFrom(this);
        for (final GamePlayerUnitStats gamePlayerUnitStats : this.unitStats) {
            gamePlayerUnitStats.saveSnapshot();
        }
    }
    
    public void setAll(final int creditSpent, final int numUnitsLost, final int costUnitsLost, final int numUnitsKilled, final int costUnitsKilled, final int timeUsedInMin) {
        this.creditSpent = creditSpent;
        this.numUnitsLost = numUnitsLost;
        this.costUnitsLost = costUnitsLost;
        this.numUnitsKilled = numUnitsKilled;
        this.costUnitsKilled = costUnitsKilled;
        this.timeUsedInMin = timeUsedInMin;
    }
    
    public void copyFrom(final GamePlayerStats gamePlayerStats) {
        // A null source leaves every field unchanged, which restoreSnapshot relies on.
        if (gamePlayerStats == null) {
            return;
        }
        this.setAll(gamePlayerStats.creditSpent, gamePlayerStats.numUnitsLost, gamePlayerStats.costUnitsLost, gamePlayerStats.numUnitsKilled, gamePlayerStats.costUnitsKilled, gamePlayerStats.timeUsedInMin);
    }
    
    /**
     * The UnitHolder getters map onto the totals: getTeamId gives units killed, getTurn minutes
     * used, getFunds cost killed, getSupply units lost, and getPlayerIndex cost lost.
     */
    @Override
    public int getTeamId() {
        return this.numUnitsKilled;
    }
    
    @Override
    public int getTurn() {
        return this.timeUsedInMin;
    }
    
    @Override
    public int getFunds() {
        return this.costUnitsKilled;
    }
    
    @Override
    public int getSupply() {
        return this.numUnitsLost;
    }
    
    @Override
    public ColorScheme getFactionColor(final UnitRace race) {
        return null;
    }
    
    @Override
    public Iterable<? extends Coordinate> getUnits() {
        // Returns a sorted copy of the set, so callers get the Comparators.defaultOrder order
        // rather than hash order and cannot change unitStats through the result.
        final ArrayList<GamePlayerUnitStats> list = new ArrayList<GamePlayerUnitStats>(this.unitStats);
        Collections.sort(list, Comparators.defaultOrder());
        return list;
    }
    
    @Override
    public int getPlayerIndex() {
        return this.costUnitsLost;
    }
    
    @Override
    public void readFields(final ByteArrayReader byteArrayReader) {
        // Skips the leading 0 int. timeUsedInMin is not in the stream, so reading keeps its
        // current value.
        byteArrayReader.readInt();
        this.creditSpent = byteArrayReader.readInt();
        this.numUnitsLost = byteArrayReader.readInt();
        this.costUnitsLost = byteArrayReader.readInt();
        this.numUnitsKilled = byteArrayReader.readInt();
        this.costUnitsKilled = byteArrayReader.readInt();
        if (this.context.tracksUnitStats()) {
            // The set is cleared only when the list is present in the stream; otherwise existing
            // entries stay.
            this.unitStats.clear();
            for (short count = byteArrayReader.readShort(), index = 0; index < count; ++index) {
                final GamePlayerUnitStats gamePlayerUnitStats = new GamePlayerUnitStats();
                gamePlayerUnitStats.readFields(byteArrayReader);
                this.unitStats.add(gamePlayerUnitStats);
            }
        }
    }
    
    @Override
    public String toString() {
        return "GamePlayerStats{creditSpent=" + this.creditSpent + ", numUnitsLost=" + this.numUnitsLost + ", costUnitsLost=" + this.costUnitsLost + ", numUnitsKilled=" + this.numUnitsKilled + ", costUnitsKilled=" + this.costUnitsKilled + ", timeUsedInMin=" + this.timeUsedInMin + '}';
    }
    
    @Override
    public void writeFields(final ByteArrayWriter byteArrayWriter) {
        byteArrayWriter.writeInt(0);
        byteArrayWriter.writeInt(this.creditSpent);
        byteArrayWriter.writeInt(this.numUnitsLost);
        byteArrayWriter.writeInt(this.costUnitsLost);
        byteArrayWriter.writeInt(this.numUnitsKilled);
        byteArrayWriter.writeInt(this.costUnitsKilled);
        if (this.context.tracksUnitStats()) {
            // The size is written as a short, matching the reader.
            byteArrayWriter.writeShort((short)this.unitStats.size());
            final Iterator<GamePlayerUnitStats> iterator = this.unitStats.iterator();
            while (iterator.hasNext()) {
                iterator.next().writeFields(byteArrayWriter);
            }
        }
    }
    
    /**
     * The totals are raised first. The entry for unitId is then found by linear scan and its enemy
     * count raised; with no entry, a new one holding just this count is added. For example, two
     * kills of unit 7 costing 100 each give numUnitsKilled 2, costUnitsKilled 200 and one entry
     * with enemyKilled 2.
     */
    public void recordKill(final short unitId, final int count, final int cost) {
        this.numUnitsKilled += count;
        this.costUnitsKilled += cost;
        for (final GamePlayerUnitStats gamePlayerUnitStats : this.unitStats) {
            if (gamePlayerUnitStats.unitId == unitId) {
                gamePlayerUnitStats.enemyKilled += count;
                return;
            }
        }
        final GamePlayerUnitStats newStats = new GamePlayerUnitStats();
        newStats.unitId = unitId;
        newStats.enemyKilled = count;
        this.unitStats.add(newStats);
    }
    
    /**
     * Mirrors recordKill for the lost totals and friendlyKilled.
     */
    public void recordLoss(final short unitId, final int count, final int cost) {
        this.numUnitsLost += count;
        this.costUnitsLost += cost;
        for (final GamePlayerUnitStats gamePlayerUnitStats : this.unitStats) {
            if (gamePlayerUnitStats.unitId == unitId) {
                gamePlayerUnitStats.friendlyKilled += count;
                return;
            }
        }
        final GamePlayerUnitStats newStats = new GamePlayerUnitStats();
        newStats.unitId = unitId;
        newStats.friendlyKilled = count;
        this.unitStats.add(newStats);
    }
    
    public void subtractCreditSpent(final int amount) {
        this.creditSpent -= amount;
    }
    
    public int getCreditSpent() {
        return this.creditSpent;
    }
}
