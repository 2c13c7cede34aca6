/*
 * Sends an archive or unarchive command (code 37) for one item named by an int, and on success
 * updates the games scene.
 */
package app.request2;

import protocol.Request;
import protocol.RequestNode;
import app.request.ShopRequest;
import game.scene.SceneManager;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.games.GameCategoriesScene;

public class ArchiveToggleRequest extends ShopRequest {

    private final boolean archived;
    private final int value;

    public ArchiveToggleRequest(int value, boolean archived) {
        super((byte) 37);
        this.value = value;
        this.archived = archived;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode body = addRootNode(request);

        // The int from the constructor goes out under tag 13 and the flag under tag 291.
        addIntChild(body, (short) 13, value);
        addBooleanChild(body, (short) 291, archived);
        return request;
    }

    @Override
    public boolean hasPayload() {
        boolean result = super.hasPayload();
        // This runs only on success. If archiving leaves the ARCHIVED group with no games, the
        // dialog for text 1130 is shown; either way the scene is asked to refresh. The base class
        // result is returned unchanged.
        if (succeeded) {
            if (archived
                    && canvas.currentGamesScene.getGamesByGroup(GameCategoriesScene.GameCategory.ARCHIVED).size() == 0) {
                SceneManager.show(DialogScene.createMessage( 1130 ));
            }
            canvas.currentGamesScene.requestRefresh();
        }
        return result;
    }
}
