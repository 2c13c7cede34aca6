package game.rule;

import app.ai.Mission;
import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * An action that tells the player something. The subclasses show dialogs and toasts; a plain
 * message points at one of the game's buttons. A message that waits for the player runs the
 * actions chained after it from its callback.
 */
public class Message extends Action {

    /**
     * The button a plain message points at.
     */
    public enum Style {
        INFO_BUTTON,
        UNDO_BUTTON
    }

    private Style style;
    private boolean chainable;

    protected Message() {
        this.chainable = true;
    }

    public Message(Style style) {
        this.style = style;
        this.chainable = false;
    }

    /**
     * Sets what runs once the player has dismissed the message.
     */
    public void setCallback(Runnable onLoad, Mission mission) {
    }

    /**
     * A message only waits for the player when it shows something to dismiss.
     */
    void refreshShowDialog(boolean showsDialog) {
        this.chainable = showsDialog;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    boolean isChainable() {
        return chainable;
    }

    @Override
    Type getType() {
        return Type.MESSAGE;
    }

    @Override
    Action copy() {
        return new Message(style);
    }

    @Override
    void apply(Game game) {
        if (style == Style.INFO_BUTTON) {
            game.scene.boardRenderer.pulseNoteButton();
        } else if (style == Style.UNDO_BUTTON) {
            game.scene.boardRenderer.pulseUndoButton();
        }
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        byte ordinal = reader.readByte();
        style = ordinal < 0 ? null : Style.values()[ordinal];
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte) (style == null ? -1 : style.ordinal()));
    }

    @Override
    public String toString() {
        return "Message: " + style;
    }
}
