/*
 * Looks up the unit standing on the stored hex and compares its owner with the current player's
 * number, ignoring the move just made. The one hex is the only state beyond the base class. It is
 * moved by shift, passed on by copy, and saved after the inherited fields.
 */
package game.rule;

import app.battle.Game;
import app.battle.HexPosition;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Holds while a unit of the player whose turn it is stands on the base, capturing it.
 */
public class CapturingBaseConstraint extends Condition {

    private HexPosition base;

    public CapturingBaseConstraint(HexPosition base) {
        this.base = base;
    }

    public HexPosition getBase() {
        return base;
    }

    public void setBase(HexPosition base) {
        this.base = base;
    }

    @Override
    public void shift(int dx, int dy) {
        base = base.offsetIfValid(dx, dy);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.CAPTURING_BASE;
    }

    @Override
    Condition copy() {
        // The copy refers to the same hex, while its fulfilled flag starts false rather than being
        // carried over.
        return new CapturingBaseConstraint(base);
    }

    @Override
    boolean check(Game game, action.Action action) {
        // An empty hex gives null, so the condition fails; an occupied hex makes it hold on every
        // pass the unit stays there.
        WarUnit unit = game.getUnitAt(base);
        return unit != null && unit.owner == game.getCurrentPlayer().playerNumber;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // Reads in the same order writeFields writes: the inherited flag first, then the hex.
        base = HexPosition.read(reader);
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        base.writeFields(writer);
    }

    @Override
    public String toString() {
        return "Capturing base at " + base.toCode();
    }
}
