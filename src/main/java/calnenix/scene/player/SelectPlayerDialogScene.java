/*
 * Modal player picker without OK or Cancel buttons, with an optional Add Friend button placed
 * ahead of the base buttons. While the scene is entered, playerHandler listens for server commands
 * 27 and 28 and appends each newly received profile to the shared players list, then refreshes the
 * list view. onShow shows a one-time message when the list is empty in add-friend mode.
 */
package calnenix.scene.player;

import app.battle.CommandType;
import app.command.CommandHandler;
import app.command.ServerCommand;
import app.input.ClickListener;
import app.layout.SizeRule;
import app.pointer.PointerInputEvent;
import app.request3.ShowPlayerProfileCommand;
import ui.ScrollViewport;
import ui.widget.OverlayPanel;

import game.scene.Scene;
import game.scene.SceneManager;

import java.util.List;

import calnenix.scene.dialog.AddFriendDialogScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.list.UnitListScene;

public class SelectPlayerDialogScene extends ConfirmationDialogScene {

    /**
     * The same list object is given to the UnitListScene and extended in place by playerHandler,
     * so a refresh shows the added players.
     */
    private final List<CommandType> players;

    public UnitListScene       playerList;

    /** Whether the list will show an 'Add Friend' button */
    public boolean showAddFriend;

    private ScrollViewport listPanel;

    /**
     * Makes sure the empty-list message appears at most once per dialog, even if onShow runs
     * again.
     */
    private boolean friendPromptShown;

    public SelectPlayerDialogScene(List<CommandType> players, CommandType selected) {
        this.players = players;
        this.title = getString(154);
        createPlayerList(players, selected);
        showOkButton = false;
        showCancelButton = false;
    }

    /**
     * listPanel is assigned in onInit; refreshes come from playerHandler, which is registered only
     * in onEnter.
     */
    private void refreshPlayers() {
        if (this.playerList != null) {
            this.playerList.refreshItems(players);
            this.playerList.refreshLayout();
            listPanel.relayoutSoon();
        }
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();
    }

    @Override
    protected void addButtons(OverlayPanel popup) {
        // showAddFriend must be set before the buttons are built for the extra button to appear.
        if (showAddFriend) {
            ui.widget.Widget addFriendButton = createButton(21, getString(309), new ClickListener() {

                @Override
                public void onClick(PointerInputEvent event, ui.widget.Widget widget) {
                    SceneManager.showScene(new AddFriendDialogScene());
                }

            });
            popup.addChild(addFriendButton);
        }

        super.addButtons(popup);
    }

    protected void createPlayerList(List<CommandType> players, CommandType selected) {
        this.playerList = new UnitListScene(players);
        playerList.items.set(selected);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Shows the message only in add-friend mode, only for an empty list, and only on the first
        // show.
        if (showAddFriend && players.isEmpty() && !friendPromptShown) {
            friendPromptShown = true;
            final Scene messageScene = DialogScene.createMessage(1600);
            messageScene.onUnload = new Runnable() {

                @Override
                public void run() {
                    // Runs the OK button's listener with a synthetic release event, so whatever OK
                    // does happens when the message closes, even though the OK button is hidden.
                    okButton.getActionListener().onClick(PointerInputEvent.RELEASED_EVENT, okButton);
                }

            };
            SceneManager.showScene(messageScene);
        }
    }

    @Override
    public void onExit() {
        // Unregisters the same handler instance for both codes that onEnter registered, so no
        // profile updates reach this dialog after it exits.
        ServerCommand.removeHandler((byte) 27, playerHandler);
        ServerCommand.removeHandler((byte) 28, playerHandler);
        super.onExit();
    }

    private CommandHandler playerHandler = new CommandHandler() {

        @Override
        public boolean handle(ServerCommand command, boolean handled) {
            // Acts only when the handled flag is true. Profiles already in the list, as judged by
            // contains, are not added again. The list is refreshed for every handled command, not
            // only profile ones, and false is returned in every case.
            if (handled) {
                if (command instanceof ShowPlayerProfileCommand) {
                    final ShowPlayerProfileCommand profileCommand = (ShowPlayerProfileCommand) command;
                    if (!players.contains(profileCommand.profile)) {
                        players.add(profileCommand.profile);
                    }
                }

                refreshPlayers();
            }
            return false;
        }

    };

    @Override
    protected void onInit() {
        this.listPanel = app.createScrollViewport();
        listPanel.policyWidth = SizeRule.FROM_CHILDREN;
        // Height is 75% of the shorter screen side, truncated to int, e.g. 810 for 1080x1920; the
        // width follows the list.
        listPanel.heightProperty.set((int)(Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight())*0.75f));

        listPanel.layoutWeightX = 0;
        listPanel.layoutWeightY = 0;
        listPanel.addChild(playerList);

        listPanel.padding.set(0, 5, 4, 5);

        // The dialog is at least half the shorter screen side wide, e.g. 540 for 1080.
        dialogPanel.getLayout().minWidth = Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight()) / 2.0f;

        // Content is set before super.onInit so the base setup lays out this panel.
        setContent(listPanel);
        super.onInit();
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    public void onEnter() {
        super.onEnter();

        ServerCommand.registerHandler((byte) 27, playerHandler);
        ServerCommand.registerHandler((byte) 28, playerHandler);
    }

}
