package calnenix.scene.dialog;

import app.request3.ShowPlayerProfileCommand;

/**
 * Asks for a player's name and sends a friend request to that player.
 */
public class AddFriendDialogScene extends FindPlayerProfileDialogScene {

    public AddFriendDialogScene() {
        super(309);
    }

    @Override
    protected void open(String name) {
        new ShowPlayerProfileCommand(name).execute();
    }
}
