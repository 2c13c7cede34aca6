/*
 * Holds one player's side of a mission: its race, a list of positions, its units and unit kinds,
 * plus per-difficulty counters that cap how many units and kinds count as active. The create
 * methods all end in addUnit, which replaces any unit already at the same position and grows the
 * counters when the mission's autoEnd flag is set; removals shift the counters back down.
 * writeState and readState handle the same fields in the same order. copyFor builds a fresh
 * instance tied to another Mission.
 */
package app.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.editor.Placement;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.maps.GameMap;

public class PlayerState {

    /**
     * One entry per Mission.Difficulty, indexed by its ordinal. unitCount caps getActiveUnits and
     * starts at -1, which means no cap; flagCount caps getActiveTags.
     */
    public static class Counter {
        public int flagCount, unitCount = -1, extra;
    }

    //Object Properties

    public final byte playerId;
    public byte slot;
    /**
     * Stays Invalid until createUnitAndAdd sets it from the race of the first unit created.
     */
    public UnitRace state = UnitRace.Invalid;
    public List<HexPosition> ids = new ArrayList<HexPosition>();
    public List<WarUnit> units = new ArrayList<WarUnit>();
    public List<UnitType.UnitKind> tags = new ArrayList<UnitType.UnitKind>();


    private Mission game;
    protected Counter[] counters;

    public PlayerState(Mission game, byte playerId) {
        this.game = game;
        this.playerId = playerId;
        counters = new Counter[Mission.Difficulty.values().length];
        for (int d = 0; d < counters.length; d++) counters[d] = new Counter();
    }

    public void addTags(UnitType.UnitKind... tags) {
        Collections.addAll(this.tags, tags);
    }

    public HexPosition addId(HexPosition pos) {
        ids.add(pos);
        return pos;
    }

    /**
     * Keeps each cap aligned after a removal. For example, a cap of 3 with index 1 removed becomes
     * 2. A cap of 1 with index 1 removed is left alone, because the removed unit was outside it.
     */
    private void decrementCountersAbove(int removedIndex){
        for(Counter c : counters){
            if(c.unitCount != -1 && c.unitCount > removedIndex) c.unitCount--;
        }
    }

    private int indexOfUnit(HexPosition pos) {
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).position.equals(pos)) return i;
        }
        return -1;
    }

    /**
     * Caps grow only when the mission's autoEnd flag is set; otherwise a newly added unit can fall
     * outside an existing cap.
     */
    private void incrementCounters() {
        if(!game.autoEnd) return;
        for(Counter c : counters){
            if(c.unitCount != -1) c.unitCount++; //Counters without a limit stay at -1
        }
    }

    /**
     * Reads fields in the order writeUnit writes them: type id, health, veterancy points, then
     * position.
     */
    private WarUnit readUnit(ByteArrayReader bais) {
        short typeId = bais.readShort();
        short health = bais.readShort();
        short veteranPoints = bais.readShort();
        HexPosition pos = HexPosition.read(bais);
        WarUnit unit = new WarUnit(game.game, typeId, playerId, pos, true);
        unit.setHealth(health);
        unit.setVeterancyPoints(veteranPoints);
        return unit;
    }

    private void readCounters(ByteArrayReader bais) {
        counters = new Counter[Mission.Difficulty.values().length];
        for (int d = 0; d < counters.length; d++) {
            counters[d] = new Counter();
            counters[d].flagCount = bais.readByte();
            counters[d].unitCount = bais.readByte();
            counters[d].extra = bais.readShort();
        }
    }
    //Adds units only if there is no other unit in this position (Calling several times deletes them all and then add this one)
    private void addUnit(WarUnit unit, HexPosition pos, boolean important) {
        int existing;
        do {
            existing = indexOfUnit(pos);
            if(existing != -1) {
                units.remove(existing);
                decrementCountersAbove(existing);
            }
        } while(existing != -1);
        // Important units go to index 0, which getActiveUnits includes whenever the cap is above
        // zero.
        if(important) units.add(0, unit);
        else units.add(unit);
        incrementCounters();
    }
    /**
     * Each value is narrowed by a cast that keeps only its low bits; a flagCount of 300 is written
     * as the byte 44.
     */
    private void writeCounters(ByteArrayWriter baos) {
        for (int i = 0; i < counters.length; i++) {
            baos.writeByte((byte) counters[i].flagCount);
            baos.writeByte((byte) counters[i].unitCount);
            baos.writeShort((short) counters[i].extra);
        }
    }

    private void writeUnit(ByteArrayWriter baos, WarUnit unit) {
        baos.writeShort(unit.type.id);
        baos.writeShort((short) unit.getHealth());
        baos.writeShort(unit.veteranPoints);
        unit.position.write(baos);
    }

    //Object methods

    public WarUnit createUnit(UnitType unit, HexPosition pos) {
        return createUnitAndAdd(unit, pos, false);
    }

    public WarUnit createUnitWithValues(UnitType unit, HexPosition pos, int health, short veterancy) {
        return createUnitWithValues(unit, pos, health, veterancy, false);
    }

    public WarUnit createUnitWithValues(UnitType unit, HexPosition pos, int health, short veterancy, boolean important) {
        WarUnit u = createUnitAndAdd(unit, pos, important);
        u.setHealth(health);
        u.setVeterancy(veterancy);
        return u;
    }

    public WarUnit createUnitAndAdd(UnitType unit, HexPosition pos, boolean important) {
        // The player's race comes from the first unit added while it is still invalid; later units
        // do not change it.
        if (!state.isValid()) state = unit.race;
        WarUnit w = new WarUnit(game.game, unit.id, playerId, pos, true);
        addUnit(w, pos, important);
        return w;
    }


    public void applyUnitUpdate(Placement update, GameMap map) {
        // The Placement's type ordinal picks the unit type from the player's stats. If the map
        // lists a type for that type's slot, the map's type is used instead. The unit is added as
        // important, so it lands at the front of the list.
        UnitType unitType = UnitType.of(game.getPlayerStats(playerId), ((short) update.type.ordinal()));
        createUnitWithValues((map.playerSlots != null && map.playerSlots.length > unitType.slot.ordinal()) ?
            map.playerSlots[unitType.slot.ordinal()] : unitType, update.position, update.health, update.veterancy, true);
    }
    /**
     * ids and tags become new lists holding the same elements. Each unit is rebuilt through
     * WarUnit's copy constructor with setExhausted. Counter values are copied into the new
     * instance's own Counter objects.
     */
    public PlayerState copyFor(Mission clientVersion, boolean setExhausted) {
        PlayerState copy = new PlayerState(clientVersion, playerId);
        copy.slot = slot;
        copy.state = state;
        for (HexPosition pos : ids) copy.ids.add(pos);
        for (WarUnit unit : units) copy.units.add(new WarUnit(unit, setExhausted));
        for (UnitType.UnitKind tag : tags) copy.tags.add(tag);
        for (int i = 0; i < counters.length; i++) {
            copy.counters[i].flagCount = counters[i].flagCount;
            copy.counters[i].unitCount = counters[i].unitCount;
            copy.counters[i].extra = counters[i].extra;
        }
        return copy;
    }

    public List<UnitType.UnitKind> getActiveTags() {
        // A flag count of zero returns every tag. Otherwise at most that many tags are taken from
        // the front; a count of 2 over 5 tags gives the first two.
        int flagCount = counters[game.difficultyLevel.ordinal()].flagCount;
        final int amount = Math.min(tags.size(), flagCount);
        return Collections.unmodifiableList(amount == 0 ? tags : tags.subList(0, amount));
    }


    public Counter getCounter(Mission.Difficulty d) {
        return counters[d.ordinal()];
    }

    public List<HexPosition> getIds() {
        return Collections.unmodifiableList(ids);
    }

    public List<WarUnit> getActiveUnits() {
        // With no cap, unitCount is -1, so min gives -1 and the whole list is returned. A cap of 3
        // over 5 units returns the first three. The sublist is a view over units, not a copy.
        int unitCount = counters[game.difficultyLevel.ordinal()].unitCount;
        final int amount = Math.min(units.size(), unitCount);
        return Collections.unmodifiableList(amount == -1 ? units : units.subList(0, amount));
    }

    /**
     * Changes only the first unit at the position. If no unit matches, nothing happens, and the
     * counters are never touched.
     */
    public void updateUnit(Placement update) {
        for (WarUnit unit : units) {
            if (unit.position.equals(update.position)) {
                unit.health = update.health;
                unit.setVeterancy(update.veterancy);
                break;
            }
        }
    }

    void readTags(ByteArrayReader bais) {
        // The tag count is a single byte, and each tag is stored by its enum ordinal, mirroring
        // writeTags.
        int tagsLength = bais.readByte();
        tags = new ArrayList<UnitType.UnitKind>(tagsLength);
        for (int t = 0; t < tagsLength; t++) {
            tags.add(UnitType.UnitKind.values()[bais.readByte()]);
        }
    }

    /**
     * Reads race, ids, units, tags and counters in writeState's order. Units are appended
     * directly, so there is no replacement by position and no counter change; readCounters then
     * replaces the counters wholesale.
     */
    public void readState(ByteArrayReader bais) {
        state = UnitRace.read(bais);
        for (int t = 0, tLen = bais.readInt(); t < tLen; t++)
            addId(HexPosition.read(bais));
        for (int i = 0, iLen = bais.readInt(); i < iLen; i++)
            units.add(readUnit(bais));
        readTags(bais);
        readCounters(bais);
    }

    /**
     * Removes only the first unit at the position, then shifts the caps down so that the units
     * still inside them stay active.
     */
    public void removeUnit(Placement update) {
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).position.equals(update.position)) {
                units.remove(i);
                decrementCountersAbove(i);
                break;
            }
        }
    }

    void writeTags(ByteArrayWriter baos) {
        baos.writeByte((byte) tags.size());
        for (UnitType.UnitKind t : tags) baos.writeByte((byte) t.ordinal());
    }

    public void writeState(ByteArrayWriter baos) {
        state.write(baos);
        baos.writeInt(ids.size());
        for (HexPosition pos : ids) pos.write(baos);
        baos.writeInt(units.size());
        for (WarUnit unit : units) writeUnit(baos, unit);
        writeTags(baos);
        writeCounters(baos);
    }

}
