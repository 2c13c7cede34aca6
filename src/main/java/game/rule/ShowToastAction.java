/*
 * Defines a message that shows a toast for a fixed span of 2000. The text is either literal or
 * looked up from a mission text key, with a key of -1 meaning literal. A runnable passed in
 * through setCallback makes apply use the callback form of the toast, which also receives the
 * game's scene. The runnable is not serialized and is not copied.
 */
package game.rule;

import calnenix.game.ui.Toast;
import app.ai.Mission;
import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.levels.CampaignManager;

public class ShowToastAction extends Message implements CallbackMessage {

    private String text;
    /**
     * Held only in memory; writeFields prints a warning and leaves it out.
     */
    private Runnable callback;

    //Text key, -1 when literal text is set
    private int textKey;

    public ShowToastAction(String text) {
        this.text = text;
        this.textKey = -1;
        clearCallback();
    }

    public ShowToastAction(int textKey) {
        this.textKey = textKey;
        this.text = null;
        clearCallback();
    }

    /**
     * Resolves only while text is null. Once the text is filled in from the key, it is kept, and
     * later calls do not look it up again.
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // The flag must match the one from writeFields: true means a string follows, false means
        // an int key follows.
        if (reader.readBoolean()) {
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
        return "Show Toast: " + text;
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        // The flag depends only on the key, so a keyed toast whose text was resolved still stores
        // the key and not the text.
        boolean constantValue = textKey == -1;
        writer.writeBoolean(constantValue);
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
        // The copy gets the key and any resolved text, but the callback is left null.
        ShowToastAction copy = new ShowToastAction(textKey);
        copy.text = this.text;
        return copy;
    }

    @Override
    public void apply(Game game) {
        resolveText();
        if (callback == null) {
            Toast.showToast(text, 2000);
        } else {
            // On the mission's board: the menu that made the move (a build's) is closing, and would take the callback.
            Toast.showToastWithCallback(text, 2000, callback, game.scene);
        }
    }

    @Override
    Type getType() {
        return Type.SHOW_TOAST;
    }
}
