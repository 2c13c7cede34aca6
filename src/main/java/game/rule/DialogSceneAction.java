/*
 * Defines a rule message that opens a dialog scene with a title and body. The text is either
 * literal or looked up from mission text keys, and a title key of -1 marks the literal form. The
 * scene is built lazily by setCallback or apply and then reused. An image tag in the body is
 * stripped out and its URL is passed to a dialog variant that takes one. Serialization writes a
 * flag that picks either the two strings or the two keys.
 */
package game.rule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.levels.CampaignManager;
import app.ai.Mission;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;
import game.scene.SceneManager;

public class DialogSceneAction extends Message  implements CallbackMessage {

    private String content;
    private String title;

    /**
     * Built once and cached, so later changes to title or content do not reach a scene that
     * already exists.
     */
    public DialogScene dialogScene;

    //Text keys, -1 when literal title and content are set
    private int titleKey;
    private int contentKey;

    public DialogSceneAction(String title, String content) {
        this.title = title;
        this.content = content;
        this.contentKey = -1;
        this.titleKey = -1;
    }

    public DialogSceneAction(int titleKey, int contentKey) {
        this.titleKey = titleKey;
        this.contentKey = contentKey;
        this.content = null;
        this.title = null;
    }

    /**
     * Looks the text up again on every call while keys are in use. setTitleAndContent and the
     * literal path set the keys to -1, which keeps literal text from being overwritten.
     */
    private void resolveText() {
        if (titleKey != -1) {
            this.title = CampaignManager.getMissionText(titleKey);
            this.content = CampaignManager.getMissionText(contentKey);
        }
    }

    /**
     * resolveText runs first so that the pattern is matched against the final text.
     */
    private void createScene() {
        resolveText();
        //An #IMGURL'...' tag is removed from the content and its URL passed to the dialog
        Pattern pattern = Pattern.compile("#IMGURL'([^']+)'");
        Matcher matcher = pattern.matcher(content);
        // Only the first tag supplies the URL, while replace removes every copy of that exact tag
        // text. For example, "Look #IMGURL'a.png' here" becomes the body "Look  here" with the URL
        // "a.png".
        if (matcher.find()) {
            String tag = matcher.group(0);
            content = content.replace(tag, "");
            String url = matcher.group(1);
            dialogScene = new MoreButtonsDialogScene(title, content, url);
        } else {
            dialogScene = new DialogScene(title, content);
        }
        // The scene starts with no unload hook; setCallback installs one afterwards.
        dialogScene.onUnload = null;
    }

    @Override
    public void setCallback(Runnable onLoad, Mission mission) {
        if (dialogScene == null) {
            createScene();
        }
        // If setCallback is called more than once, the last runnable given replaces any earlier
        // one.
        dialogScene.onUnload = onLoad;
    }

    @Override
    public String describe() {
        resolveText();
        return "DIALOG:\nTitle: " + title + "\nContent: " + content + "\n-------------\n";
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitleAndContent(String title, String content) {
        this.title = title;
        this.content = content;
        this.contentKey = -1;
        this.titleKey = -1;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // The boolean must match the one written by writeFields. True means two strings follow;
        // false means two ints follow.
        if (reader.readBoolean()) {
            title = reader.readString();
            content = reader.readString();
            contentKey = -1;
            titleKey = -1;
        } else {
            titleKey = reader.readInt();
            contentKey = reader.readInt();
            content = null;
            title = null;
        }
    }

    @Override
    public String toString() {
        return "Title: " + title;
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        boolean constantValue = titleKey == -1;
        writer.writeBoolean(constantValue);
        if (constantValue) {
            writer.writeUTF(title);
            writer.writeUTF(content);
        } else {
            writer.writeInt(titleKey);
            writer.writeInt(contentKey);
        }
    }

    @Override
    Action copy() {
        // The copy keeps the keys and any resolved text but not the cached scene, so it builds its
        // own scene when first used.
        DialogSceneAction copy = new DialogSceneAction(titleKey, contentKey);
        copy.title = this.title;
        copy.content = this.content;
        return copy;
    }

    @Override
    public void apply(Game game) {
        if (dialogScene == null) {
            createScene();
        }
        SceneManager.showScene(dialogScene);
    }

    @Override
    Type getType() {
        return Type.DIALOG_SCENE;
    }
}
