/*
 * Rule constraint that counts the units passing four filters at once (veteran level at least the
 * stored level, owner, unit type and position) and tests that total against a target with the
 * stored comparison. The markers -1 for the player, type id 0 and HexPosition.NONE for the
 * coordinate mean any. The target is the constraint's value and grows by the base step, and the
 * coordinate follows map shifts.
 */
package game.rule;

import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Compares the number of veteran units with a count: units whose veterancy is at least level, of
 * the unit type (any when null), on the coordinate (anywhere when HexPosition.NONE) and of the
 * player (any when -1).
 */
public class VeteranUnitsConstraint extends Constraint {

    private Comparison comparison;
    private int count;
    private short unitTypeId;
    private HexPosition coordinate;
    private int playerIndex;
    /**
     * Minimum veteran level, inclusive; it is written as one byte.
     */
    private int level;

    public VeteranUnitsConstraint(Comparison comparison, int count) {
        // Counts every unit at veteran level 2 or above, on any hex and of any player and type.
        this(comparison, count, null, HexPosition.NONE, -1, 2);
    }

    public VeteranUnitsConstraint(Comparison comparison, int count, UnitType unitType) {
        this(comparison, count, unitType, HexPosition.NONE, -1, 2);
    }

    public VeteranUnitsConstraint(Comparison comparison, int count, UnitType unitType, HexPosition coordinate, int playerIndex, int level) {
        this.comparison = comparison;
        this.count = count;
        setUnitType(unitType);
        this.coordinate = coordinate;
        this.playerIndex = playerIndex;
        this.level = level;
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

    public UnitType getUnitType() {
        return unitTypeId == 0 ? null : UnitType.fromId(unitTypeId);
    }

    public void setUnitType(UnitType unitType) {
        this.unitTypeId = unitType == null ? 0 : unitType.id;
    }

    public HexPosition getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(HexPosition coordinate) {
        this.coordinate = coordinate;
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    public void setPlayerIndex(int playerIndex) {
        this.playerIndex = playerIndex;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getValue() {
        return count;
    }

    @Override
    public void grow() {
        // Raises the target by getStep; for example, count 4 with a step of 1 becomes 5.
        count += getStep();
    }

    @Override
    public void shift(int dx, int dy) {
        coordinate = coordinate.offsetIfValid(dx, dy);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.HAS_VETERAN_UNITS;
    }

    @Override
    public int getId() {
        return 1878;
    }

    @Override
    Condition copy() {
        // The constructor's null leaves type id 0, so the id is set afterwards to keep the type;
        // copyState then carries the base constraint state over.
        VeteranUnitsConstraint copy = new VeteranUnitsConstraint(comparison, count, null, coordinate, playerIndex, level);
        copy.unitTypeId = unitTypeId;
        return copyState(copy);
    }

    @Override
    boolean check(Game game, action.Action action) {
        int veterans = 0;
        for (int i = 0; i < game.getUnits().size(); i++) {
            WarUnit unit = (WarUnit) game.getUnits().get(i);
            // All four filters must pass; for example, level 2, player -1, type 0 and NONE
            // together count every unit whose veteran level is 2 or more.
            if (unit.getVeteranLevel() >= level
                    && (playerIndex == -1 || unit.owner == playerIndex)
                    && (unitTypeId == 0 || unit.type.id == unitTypeId)
                    && (coordinate.equals(HexPosition.NONE) || coordinate.equals(unit.position))) {
                veterans++;
            }
        }
        // The veteran total is the first argument and the target count the second.
        return comparison.test(veterans, count);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // Read order mirrors writeFields: comparison ordinal byte, int count, short type id,
        // coordinate, player byte and level byte.
        comparison = Comparison.values()[reader.readByte()];
        count = reader.readInt();
        unitTypeId = reader.readShort();
        coordinate = HexPosition.read(reader);
        playerIndex = reader.readByte();
        level = reader.readByte();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte) comparison.ordinal());
        writer.writeInt(count);
        writer.writeShort(unitTypeId);
        coordinate.writeFields(writer);
        writer.writeByte((byte) playerIndex);
        writer.writeByte((byte) level);
    }

    @Override
    public String toString() {
        // The text leaves out the type and coordinate filters.
        return "Veteran units (level " + level + ")" + (playerIndex >= 0 ? " of P" + (playerIndex + 1) : "") + " " + comparison + " " + count;
    }
}
