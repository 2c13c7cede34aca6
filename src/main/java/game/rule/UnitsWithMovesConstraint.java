/*
 * Defines a condition that counts the current player's units that are still ready to act. The
 * count is checked against a stored threshold with a Comparison. The field named unitType holds
 * that Comparison. Serialization writes the Comparison's ordinal as a byte and the threshold as a
 * short.
 */
package game.rule;

import action.Action;
import app.battle.Game;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class UnitsWithMovesConstraint extends Condition {

    Comparison unitType;
    /**
     * Written as a short, so only values from -32768 to 32767 come back unchanged.
     */
    int count;

    public UnitsWithMovesConstraint(Comparison unitType, int count) {
        this.unitType = unitType;
        this.count = count;
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.UNITS_WITH_MOVES;
    }

    public Comparison getUnitType() {
        return unitType;
    }

    public int getCount() {
        return count;
    }

    public void setUnitType(Comparison unitType) {
        this.unitType = unitType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // The byte is used as an index into Comparison.values(), so the order of the constants
        // must stay stable for saved data.
        unitType = Comparison.values()[reader.readByte()];
        count = reader.readShort();
    }

    @Override
    public String toString() {
        return unitType.toString() + " " + count + " have moves";
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte) unitType.ordinal());
        writer.writeShort((short) count);
    }

    @Override
    Condition copy() {
        return new UnitsWithMovesConstraint(unitType, count);
    }

    @Override
    public boolean check(Game game, Action action) {
        // Counts the current player's units that can still act.
        int withMoves = 0;
        for (int i = 0; i < game.getUnits().size(); i++) {
            WarUnit unit = (WarUnit) game.getUnits().get(i);
            // The owner is compared with the current player's number, so the count covers only the
            // side whose turn it is.
            if (unit.owner == game.getCurrentPlayer().playerNumber && unit.isReadyToAct()) {
                withMoves++;
            }
        }
        // The result depends on Comparison.test. For example, with 2 ready units and a threshold
        // of 3, the test receives (2, 3).
        return unitType.test(withMoves, count);
    }
}
