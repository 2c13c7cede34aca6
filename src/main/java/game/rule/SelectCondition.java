/*
 * Rule condition tied to one hex coordinate: no game action ever meets it, only a command while
 * the game's selected unit coordinate equals the stored one. The coordinate follows map shifts and
 * is stored after the base condition's fields.
 */
package game.rule;

import app.battle.Command;
import app.battle.Game;
import app.battle.HexPosition;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Action constraint met when the player selects the coordinate.
 */
public class SelectCondition extends Condition {

    private HexPosition coordinate;

    public SelectCondition(HexPosition coordinate) {
        this.coordinate = coordinate;
        init();
    }

    public HexPosition getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(HexPosition coordinate) {
        this.coordinate = coordinate;
    }

    @Override
    public void shift(int dx, int dy) {
        coordinate = coordinate.offsetIfValid(dx, dy);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.COORDINATE_SELECTED;
    }

    @Override
    Condition copy() {
        return new SelectCondition(coordinate);
    }

    @Override
    boolean check(Game game, action.Action action) {
        return false;
    }

    @Override
    boolean checkCommand(Game game, Command command) {
        return coordinate.equals(game.selectedUnitCoord);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        coordinate = HexPosition.read(reader);
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        // Written after the base fields, in the same order that readFields reads them back.
        coordinate.writeFields(writer);
    }

    @Override
    public String toString() {
        return "Coordinate selected: " + coordinate.toCode();
    }
}
