/*
 * Defines an action that sets the mission's current objective to a stored Mission.Objective when
 * applied. The objective is saved as its ordinal in a short and restored with fromOrdinal.
 * Reordering the enum constants therefore changes what saved data means.
 */
package game.rule;

import app.ai.Mission;
import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class SetTutorialRestrictionAction extends Action {

    private Mission.Objective restriction;

    public SetTutorialRestrictionAction(Mission.Objective restriction) {
        this.restriction = restriction;
    }

    @Override
    Type getType() {
        return Type.SET_TUTORIAL_RESTRICTION;
    }

    @Override
    Action copy() {
        return new SetTutorialRestrictionAction(restriction);
    }

    @Override
    public void apply(Game game) {
        game.mission.setObjective(restriction);
    }


    @Override
    public String toString() {
        return "ActionSetTutorialRestriction";
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        restriction = Mission.Objective.fromOrdinal(reader.readShort());
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        // The value is narrowed to a short on the next line, which keeps only the low 16 bits of
        // the ordinal.
        if (restriction.ordinal() > 65535) {
            throw new RuntimeException("Unsupported value");
        }
        writer.writeShort((short) restriction.ordinal());
    }
}
