package game.rule;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * One objective of a mission: a title, a text and the state the objective list shows it in.
 */
public class Outcome extends BinarySerializer {

    /**
     * Saved by ordinal, so the order of the constants is part of the saved format.
     */
    public enum ObjectiveState {
        DEFAULT,
        CURRENT,
        PASSED,
        FAILED,
        HIDDEN
    }

    private String title;
    private String content;
    private ObjectiveState state = ObjectiveState.DEFAULT;

    public Outcome(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getName() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * The text the objective list shows under the title.
     */
    public String getDescription() {
        return content;
    }

    public ObjectiveState getState() {
        return state;
    }

    public void setState(ObjectiveState state) {
        this.state = state;
    }

    public void setTitleAndContent(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        title = reader.readString();
        content = reader.readString();
        state = ObjectiveState.values()[reader.readByte()];
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        writer.writeUTF(title);
        writer.writeUTF(content);
        writer.writeByte((byte) state.ordinal());
    }

    @Override
    public String toString() {
        return title;
    }
}
