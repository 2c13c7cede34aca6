/*
 * Walks the mission's chapters and gives each one still in DEFAULT or CURRENT the stored state.
 * Chapters already PASSED, FAILED or HIDDEN keep their state. The state is saved by ordinal as one
 * byte after the base action fields.
 */
package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Gives every shown objective of the mission that has no result yet the same result.
 */
public class ObjectiveComplete extends Action {

    private Outcome.ObjectiveState state;

    public ObjectiveComplete(Outcome.ObjectiveState state) {
        this.state = state;
    }

    public Outcome.ObjectiveState getState() {
        return state;
    }

    public void setState(Outcome.ObjectiveState state) {
        this.state = state;
    }

    @Override
    Type getType() {
        return Type.COMPLETE_ALL_OBJECTIVES;
    }

    @Override
    Action copy() {
        return new ObjectiveComplete(state);
    }

    @Override
    void apply(Game game) {
        for (Outcome chapter : game.mission.getChapters()) {
            // Example: states CURRENT, PASSED and HIDDEN with FAILED stored become FAILED, PASSED
            // and HIDDEN. A stored DEFAULT or CURRENT would just relabel the open chapters.
            if (chapter.getState() == Outcome.ObjectiveState.DEFAULT || chapter.getState() == Outcome.ObjectiveState.CURRENT) {
                chapter.setState(state);
            }
        }
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // Reads by ordinal, so this depends on the ObjectiveState constant order.
        state = Outcome.ObjectiveState.values()[reader.readByte()];
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte) state.ordinal());
    }

    @Override
    public String toString() {
        return "All objectives " + state;
    }
}
