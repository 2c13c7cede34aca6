/*
 * Sends command 36 with no body, and on any reply pushes the message dialog for text 801 without
 * reading the response.
 */
package app.session;

import app.command.ServerCommand;
import protocol.Request;
import game.scene.SceneManager;
import calnenix.scene.dialog.DialogScene;

public class NoticeScene extends ServerCommand {
    public NoticeScene() {
        super((byte) 36);
    }

    @Override
    protected Request buildRequestPayload() {
        return buildRequest(this.commandType);
    }

    @Override
    public boolean hasPayload() {
        SceneManager.pushScene(DialogScene.createMessage(801));
        return true;
    }
}
