/*
 * Stores an objective state and an index into the mission's chapter list. apply writes that state
 * onto the chapter at the index. Through ObjectiveHolder the index can be updated when objectives
 * are reordered. The saved form follows the base action fields with the state ordinal as one byte
 * and the index as an int.
 */
package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Gives one objective of the mission its result, passed or failed.
 */
public class LevelResult extends Action implements ObjectiveHolder {

    private Outcome.ObjectiveState state;
    private int objectiveIndex;

    public LevelResult(Outcome.ObjectiveState state, int objectiveIndex) {
        this.state = state;
        this.objectiveIndex = objectiveIndex;
    }

    public Outcome.ObjectiveState getState() {
        return state;
    }

    public void setState(Outcome.ObjectiveState state) {
        this.state = state;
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
        return Type.COMPLETE_OBJECTIVE;
    }

    @Override
    public int getCode() {
        return 1853;
    }

    @Override
    Action copy() {
        // The copy takes the same state and index, so it targets the same chapter.
        return new LevelResult(state, objectiveIndex);
    }

    @Override
    void apply(Game game) {
        // An index outside the objective list changes nothing.
        if (objectiveIndex >= 0 && objectiveIndex < game.mission.getChapters().size()) {
            // Overwrites whatever state the chapter had, including CURRENT or HIDDEN, so it can
            // replace an earlier result.
            game.mission.getChapters().get(objectiveIndex).setState(state);
        }
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // The state comes back by ordinal, so it depends on the ObjectiveState constant order; a
        // byte past the last constant throws on the array lookup.
        state = Outcome.ObjectiveState.values()[reader.readByte()];
        objectiveIndex = reader.readInt();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte) state.ordinal());
        writer.writeInt(objectiveIndex);
    }

    @Override
    public String toString() {
        // Shows the index as stored, zero-based, such as Objective 0 PASSED.
        return "Objective " + objectiveIndex + " " + state;
    }
}
