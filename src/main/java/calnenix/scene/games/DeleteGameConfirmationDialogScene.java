/*
 * Confirms deletion of a game. OK closes this dialog and the parent scene, if there is one, then
 * sends a NotifyGameRequest for the game. A toast appears only when the request succeeds without
 * setting notified.
 */
package calnenix.scene.games;

import app.battle.Game;
import app.command.CommandListener;
import app.gamesettings.NotifyGameRequest;
import app.pointer.PointerInputEvent;
import app.input.ClickListener;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.game.ui.Toast;
import calnenix.scene.dialog.ConfirmationDialogScene;

public class DeleteGameConfirmationDialogScene extends ConfirmationDialogScene {

    private final Game game;

    private final Scene parentScene;

    public DeleteGameConfirmationDialogScene(Game game, Scene parentScene) {
        super(163, 237);
        this.game = game;
        this.parentScene = parentScene;
        // Installed after both fields are assigned because the click handler reads game and
        // parentScene.
        setupConfirmButton();
    }

    /**
     * Sends the request that deletes the game.
     */
    private void deleteGame() {
        final NotifyGameRequest request = new NotifyGameRequest(game);
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // A failed request, or one that reports notified, shows nothing.
                    if (!request.notified) {
                        Toast.show(getString(276));
                    }
                }
            }
        });
        request.execute();
    }

    private void setupConfirmButton() {

        okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget actor) {
                // The scenes are removed before the request is sent, so the UI does not wait on
                // its result.
                DeleteGameConfirmationDialogScene.this.remove();
                if (parentScene != null)
                    SceneManager.removeScene(parentScene);
                deleteGame();
            }
        });

    }

}
