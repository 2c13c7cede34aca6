/*
 * Works like the fixed-time toast message, except that the display duration is a stored value and
 * is part of the serialized data. The text is literal or comes from a mission text key, with -1
 * meaning literal, and is resolved lazily on first use. A runnable given to setCallback switches
 * apply to the callback toast. That runnable is left out of serialization with a warning and is
 * not copied.
 */
package game.rule;

import calnenix.game.ui.Toast;
import app.ai.Mission;
import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.levels.CampaignManager;

public class ShowToastForTimeAction extends Message implements CallbackMessage {

    private String text;
    private Runnable callback;
    /**
     * Passed unchanged to Toast as the display time; it is never validated.
     */
    private int duration;

    //Text key, -1 when literal text is set
    private int textKey;

    public ShowToastForTimeAction(String text, int duration) {
        this.text = text;
        this.textKey = -1;
        this.duration = duration;
        clearCallback();
    }

    public ShowToastForTimeAction(int textKey, int duration) {
        this.textKey = textKey;
        this.duration = duration;
        this.text = null;
        clearCallback();
    }

    /**
     * Looks the key up only while text is null, then keeps the result.
     */
    private void resolveText() {
        if (text == null) {
            text = CampaignManager.getMissionText(textKey);
        }
    }

    @Override
    public void setCallback(Runnable onLoad, Mission mission) {
        this.callback = onLoad;
    }

    private void clearCallback() {
        this.callback = null;
    }

    @Override
    public String describe() {
        resolveText();
        return "TOAST: " + text + "\n---------------\n";
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // The layout is flag, duration, then the string or key. The duration sits between them, so
        // readFields and writeFields must keep this same order.
        boolean constantValue = reader.readBoolean();
        duration = reader.readInt();
        if (constantValue) {
            text = reader.readString();
            textKey = -1;
        } else {
            textKey = reader.readInt();
            text = null;
        }
    }

    @Override
    public int getCode() {
        return 1827;
    }

    @Override
    public String toString() {
        return "ActionShowToastForTime";
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        boolean constantValue = textKey == -1;
        writer.writeBoolean(constantValue);
        writer.writeInt(duration);
        if (constantValue) {
            writer.writeUTF(text);
        } else {
            writer.writeInt(textKey);
        }
        if (callback != null) {
            System.err.println("WARNING: embedded runnables on toasts cannot be serialized. The embedded runnable will be discarded");
        }
    }

    @Override
    Action copy() {
        // Copies the key, duration and any resolved text. The callback is not copied.
        ShowToastForTimeAction copy = new ShowToastForTimeAction(textKey, duration);
        copy.text = this.text;
        return copy;
    }

    @Override
    public void apply(Game game) {
        // The text is resolved before branching, so both toast calls get the same string.
        resolveText();
        if (callback == null) {
            Toast.showToast(text, duration);
        } else {
            // On the mission's board: the menu that made the move (a build's) is closing, and would take the callback.
            Toast.showToastWithCallback(text, duration, callback, game.scene);
        }
    }

    @Override
    Type getType() {
        return Type.SHOW_TOAST_FOR_TIME;
    }
}
