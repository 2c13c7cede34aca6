/*
 * Marks one hex when applied by adding its position to both the mission's allowed set and the
 * board's marked cells. The position is saved after the type byte and moves with the map when it
 * is shifted.
 */
package game.rule;

import app.battle.Game;
import app.battle.HexPosition;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Marks a hex for the player. The marks stay until a ClearAction, or until the player selects a
 * marked hex.
 */
public class CaptureAction extends Action {

    private HexPosition position;

    public CaptureAction(HexPosition position) {
        this.position = position;
    }

    public HexPosition getPosition() {
        return position;
    }

    @Override
    public void shift(int dx, int dy) {
        position = position.offsetIfValid(dx, dy);
    }

    @Override
    Type getType() {
        return Type.MARK_HEX;
    }

    @Override
    Action copy() {
        return new CaptureAction(position);
    }

    @Override
    void apply(Game game) {
        // Nothing here checks for a hex that is already present before it is added to either
        // collection.
        game.mission.getAllowedUnits().add(position);
        game.board.markedCells.add(position);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // The type byte was already consumed by fromStream, so only the hex remains to read.
        position = HexPosition.read(reader);
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        position.writeFields(writer);
    }

    @Override
    public String toString() {
        return "Mark hex " + position.toCode();
    }
}
