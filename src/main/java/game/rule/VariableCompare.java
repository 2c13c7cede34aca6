/*
 * Rule constraint that counts the game's units that match an owner filter and a unit type filter,
 * then tests that total against a target with the stored comparison. The markers -1 for the player
 * and type id 0 mean any. The target is the constraint's value and grows by the base step, and
 * copy carries the base state over through copyState. Fields are serialized after the base ones as
 * the comparison ordinal byte, the short type id, the int count and the player byte.
 */
package game.rule;

import app.battle.Game;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Compares the number of units a player has with a count. A null unit type counts every unit,
 * and player -1 counts the units of every player.
 */
public class VariableCompare extends Constraint {

    private Comparison comparison;
    private short unitTypeId;
    private int count;
    /**
     * -1 means every player; the value is written as a single byte.
     */
    private int playerIndex;

    public VariableCompare(Comparison comparison, UnitType unitType, int count, int playerIndex) {
        this.comparison = comparison;
        setUnitType(unitType);
        this.count = count;
        this.playerIndex = playerIndex;
    }

    public Comparison getComparison() {
        return comparison;
    }

    public void setComparison(Comparison comparison) {
        this.comparison = comparison;
    }

    public UnitType getUnitType() {
        return unitTypeId == 0 ? null : UnitType.fromId(unitTypeId);
    }

    public void setUnitType(UnitType unitType) {
        this.unitTypeId = unitType == null ? 0 : unitType.id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    public void setPlayerIndex(int playerIndex) {
        this.playerIndex = playerIndex;
    }

    @Override
    public int getValue() {
        return count;
    }

    @Override
    public void grow() {
        // Raises the target by getStep; for example, count 3 with a step of 2 becomes 5.
        count += getStep();
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.HAS_UNIT;
    }

    @Override
    public int getId() {
        return 1811;
    }

    @Override
    Condition copy() {
        VariableCompare copy = new VariableCompare(comparison, null, count, playerIndex);
        copy.unitTypeId = unitTypeId;
        return copyState(copy);
    }

    @Override
    boolean check(Game game, action.Action action) {
        int units = 0;
        for (int i = 0; i < game.getUnits().size(); i++) {
            WarUnit unit = (WarUnit) game.getUnits().get(i);
            // Both filters must pass; for example, player 0 with type id 0 counts every unit that
            // player 0 owns.
            if ((playerIndex == -1 || unit.owner == playerIndex) && (unitTypeId == 0 || unit.type.id == unitTypeId)) {
                units++;
            }
        }
        // The counted total is the first argument and the target count the second.
        return comparison.test(units, count);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // The comparison is stored as an index into Comparison.values(), so reordering that enum
        // changes what saved data reads back as.
        comparison = Comparison.values()[reader.readByte()];
        unitTypeId = reader.readShort();
        count = reader.readInt();
        playerIndex = reader.readByte();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte) comparison.ordinal());
        writer.writeShort(unitTypeId);
        writer.writeInt(count);
        writer.writeByte((byte) playerIndex);
    }

    @Override
    public String toString() {
        return "Has units" + (playerIndex >= 0 ? ": P" + (playerIndex + 1) : ":") + " " + comparison + " " + count
                + (unitTypeId == 0 ? "" : " " + UnitType.fromId(unitTypeId).name);
    }
}
