/*
 * Sends command type 87 through ShopRequest. After a successful reply, it shows a message built
 * from texts 357 and 1593 when showWarning is false and the logged player has the tested flag,
 * then refreshes the current games scene.
 */
package app.gamesettings;

import app.request.ShopRequest;
import calnenix.scene.dialog.DialogScene;

public class WarningDialogRequest
        extends ShopRequest {
    boolean showWarning;

    public WarningDialogRequest(boolean showWarning) {
        super((byte) 87);
        this.showWarning = showWarning;
        this.sceneMode = 340;
    }

    @Override
    public boolean hasPayload() {
        boolean success = super.hasPayload();
        if (!success) {
            return false;
        }
        if (!this.showWarning && canvas.loggedPlayer.hasFlag(33554432L)) {
            DialogScene.showMessage(this.getText(357), this.getText(1593));
        }
        canvas.currentGamesScene.requestRefresh();
        return success;
    }
}
