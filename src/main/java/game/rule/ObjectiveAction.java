/*
 * Moves the CURRENT mark in the mission's chapter list to the stored index. apply first rejects an
 * index outside the list. It then turns each CURRENT chapter back to DEFAULT before marking the
 * target, so the target ends up as the only CURRENT chapter. The index is saved as an int after
 * the base action fields.
 */
package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Makes one objective the current one; the objective that was current before goes back to the
 * default state.
 */
public class ObjectiveAction extends Action implements ObjectiveHolder {

    private int objectiveIndex;

    public ObjectiveAction(int objectiveIndex) {
        this.objectiveIndex = objectiveIndex;
    }

    @Override
    public int getObjectiveIndex() {
        return objectiveIndex;
    }

    @Override
    public void setObjectiveIndex(int index) {
        this.objectiveIndex = index;
    }

    @Override
    Type getType() {
        return Type.CURRENT_OBJECTIVE;
    }

    @Override
    public int getCode() {
        return 1854;
    }

    @Override
    Action copy() {
        return new ObjectiveAction(objectiveIndex);
    }

    @Override
    void apply(Game game) {
        // Checking first means a bad index leaves the present current objective in place, instead
        // of clearing it with nothing to replace it.
        if (objectiveIndex < 0 || objectiveIndex >= game.mission.getChapters().size()) {
            return;
        }
        // Example: with states CURRENT, DEFAULT and PASSED and index 2, the first becomes DEFAULT
        // and the third turns from PASSED to CURRENT, since the target's old state is never
        // checked.
        for (Outcome chapter : game.mission.getChapters()) {
            if (chapter.getState() == Outcome.ObjectiveState.CURRENT) {
                chapter.setState(Outcome.ObjectiveState.DEFAULT);
            }
        }
        game.mission.getChapters().get(objectiveIndex).setState(Outcome.ObjectiveState.CURRENT);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        objectiveIndex = reader.readInt();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeInt(objectiveIndex);
    }

    @Override
    public String toString() {
        return "Current objective: " + objectiveIndex;
    }
}
