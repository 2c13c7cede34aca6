/*
 * Rule action that, when applied, stores its hex in the mission's ownerTag, or sets ownerTag to
 * null when the hex is HexPosition.NONE. The hex follows map shifts and is serialized after the
 * base action's fields.
 */
package game.rule;

import app.battle.Game;
import app.battle.HexPosition;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Sets the one hex the player may select next; HexPosition.NONE lifts the limit.
 */
public class SelectHexAction extends Action {

    private HexPosition position;

    public SelectHexAction(HexPosition position) {
        this.position = position;
    }

    @Override
    public void shift(int dx, int dy) {
        position = position.offsetIfValid(dx, dy);
    }

    @Override
    Type getType() {
        return Type.EXPECT_HEX;
    }

    @Override
    Action copy() {
        return new SelectHexAction(position);
    }

    @Override
    void apply(Game game) {
        // NONE becomes null, so the tag is either a real hex or absent; for example, applying with
        // NONE clears any hex that an earlier action stored.
        game.mission.ownerTag = position.equals(HexPosition.NONE) ? null : position;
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
        return "Select hex " + position.toCode();
    }
}
