/*
 * Confirmation dialog whose OK closes itself, removes the parent scene if one was given, and sends
 * an ArchiveToggleRequest with false for the game's id.
 */
package calnenix.scene.games;

import app.battle.Game;

import ui.widget.Widget;

import game.scene.Scene;
import game.scene.SceneManager;

import calnenix.scene.dialog.ConfirmationDialogScene;

import app.request2.ArchiveToggleRequest;

import app.pointer.PointerInputEvent;

import app.input.ClickListener;

public class RemoveGameFromArchivesConfirmationDialogScene
extends ConfirmationDialogScene {

    private final Game game;
    private final Scene parentScene;



    public RemoveGameFromArchivesConfirmationDialogScene(Game game, Scene parentScene) {
        super(1127, 1128);

        this.game = game;
        this.parentScene = parentScene;

        bindButtons();
    }


    private void bindButtons() {

        this.okButton.setActionListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget component) {
                close();
                if (parentScene != null) {
                    SceneManager.removeScene(parentScene);
                }
                removeFromArchives();
            }
            
        });
    }


    private void removeFromArchives() {

        // No listener is added, so the dialog never sees the request's outcome.
        new ArchiveToggleRequest(game.gameId, false).execute();
    }
}
