package game.rule;

import app.battle.Game;
import app.battle.HexPosition;
import app.battle.TacticalRangeCalculator;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Points the player at one unit: until the mark is cleared, only that unit can be selected. The
 * unit is saved by its hex and found again on the loaded map.
 */
public class AssimilateAction extends Action {

    private WarUnit unit;
    private HexPosition position;

    public AssimilateAction(WarUnit unit) {
        this.unit = unit;
        this.position = unit == null ? HexPosition.NONE : unit.position;
    }

    public WarUnit getUnit() {
        return unit;
    }

    @Override
    public void shift(int dx, int dy) {
        position = position.offsetIfValid(dx, dy);
    }

    @Override
    public void bind(TacticalRangeCalculator map) {
        unit = map.getUnitAt(position);
    }

    @Override
    Type getType() {
        return Type.FOCUS_UNIT;
    }

    @Override
    Action copy() {
        AssimilateAction copy = new AssimilateAction(unit);
        copy.position = position;
        return copy;
    }

    @Override
    void apply(Game game) {
        game.mission.baseMap = unit;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        position = HexPosition.read(reader);
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        position.writeFields(writer);
    }

    @Override
    public String toString() {
        return "Point at unit on " + position.toCode();
    }
}
