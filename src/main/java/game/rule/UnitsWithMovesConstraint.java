package game.rule;

import app.action.GameAction;
import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * The Comparison in unitType decides the match from the game's unit list and count; the action is
 * ignored.
 */
public class UnitsWithMovesConstraint extends Condition {

    Comparison unitType;
    int count;

    public UnitsWithMovesConstraint(Comparison unitType, int count) {
        this.unitType = unitType;
        this.count = count;
    }

    @Override
    Condition.ConditionKind getType() {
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
    public void read(ByteArrayReader reader) {
        super.read(reader);
        // The byte is an ordinal, so reordering Comparison changes the meaning of saved data, and
        // a byte out of range throws ArrayIndexOutOfBoundsException.
        unitType = Comparison.values()[reader.readByte()];
        count = reader.readShort();
    }

    @Override
    public String toString() {
        return unitType.toString() + " " + count + " have moves";
    }

    @Override
    public void write(ByteArrayWriter writer) {
        super.write(writer);
        writer.writeByte((byte) unitType.ordinal());
        // Only the low 16 bits of count are kept, so 40000 is written as -25536.
        writer.writeShort((short) count);
    }

    @Override
    Condition copy() {
        return new UnitsWithMovesConstraint(unitType, count);
    }

    @Override
    public boolean matches(Game game, GameAction action) {
        return unitType.compare(game.getUnitList(), count);
    }
}
