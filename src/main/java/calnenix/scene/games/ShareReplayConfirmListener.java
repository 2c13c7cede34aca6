/*
 * Handles OK in the confirmation dialog from confirmDeleteGame by closing that dialog and sending
 * a flag change for the game.
 */
package calnenix.scene.games;

import app.command.ServerCommand;

import app.request2.FlagSettingRequest;

import app.pointer.PointerInputEvent;

import app.input.ClickListener;

import ui.widget.Widget;

import calnenix.scene.dialog.ConfirmationDialogScene;

class ShareReplayConfirmListener
        implements ClickListener {
    final FinishedGameInteractionDialogScene owner;
    final ConfirmationDialogScene dialog;
    final boolean shareOnConfirm;

    ShareReplayConfirmListener(FinishedGameInteractionDialogScene owner, ConfirmationDialogScene dialog, boolean shareOnConfirm) {
        this.owner = owner;
        this.dialog = dialog;
        this.shareOnConfirm = shareOnConfirm;
    }

    @Override
    public void onClick(PointerInputEvent event, Widget target) {
        this.dialog.close();
        // Unlike removeGameFromList, no false is passed. ShareReplayCallback then marks the logged
        // player ready and shares the replay if shareOnConfirm is set.
        ServerCommand request = new FlagSettingRequest(this.owner.game.gameId);
        request.addListener(new ShareReplayCallback(this));
        request.execute();
    }
}
