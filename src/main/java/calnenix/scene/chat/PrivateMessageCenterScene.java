/*
 * Shows the private messages as tabs, one PrivateMessageView for each folder, and every view gets
 * the same ChatModel made with the scene. buildTabs adds the four usual folders, plus the two
 * folders of reported spam when the logged player is a moderator. The folder that equals
 * startFolder is selected as it is added. A moderator folder asked for by a player who is not a
 * moderator gets no tab, so this code selects nothing.
 */
package calnenix.scene.chat;

import chat.ChatModel;

import app.ui3.UiFactory;
import ui.widget.ChoiceGroup;

import calnenix.scene.account.TabScene;

/**
 * The private message center: one tab a folder, all sharing the session's messages. Moderators
 * also get the two folders of reported spam.
 */
public class PrivateMessageCenterScene extends TabScene {

    private final PrivateMessage2.Folder startFolder;
    /**
     * There is one model per scene, and it is handed to every folder's view.
     */
    private final ChatModel chatModel = new ChatModel();

    /** Opens on the given folder. */
    public PrivateMessageCenterScene(PrivateMessage2.Folder startFolder) {
        this.startFolder = startFolder;
    }

    @Override
    protected void buildTabs(ChoiceGroup tabs) {
        addFolder(tabs, PrivateMessage2.Folder.INBOX, 26, "Inbox");
        addFolder(tabs, PrivateMessage2.Folder.SENT, 87, "Sent");
        addFolder(tabs, PrivateMessage2.Folder.TRASH, 86, "Trash");
        addFolder(tabs, PrivateMessage2.Folder.SPAM, 28, "Spam");
        if (UiFactory.getCanvas().loggedPlayer.isModerator()) {
            addFolder(tabs, PrivateMessage2.Folder.SPAM_FROM_PLAYER_REPORTED_BY_OTHERS, 29, "Reported");
            addFolder(tabs, PrivateMessage2.Folder.SPAM_FROM_EVERYONE_REPORTED_BY_ANYONE, 29, "Reports");
        }
    }

    private void addFolder(ChoiceGroup tabs, PrivateMessage2.Folder folder, int iconId, String label) {
        PrivateMessageView view = new PrivateMessageView(this, folder, chatModel);
        tabs.addOption(tabs.createLabeledButton(this, iconId, label), view);
        // Selection happens while the tabs are being added, so it needs buildTabs to have run.
        if (folder == startFolder) {
            tabs.select(view);
        }
    }
}
