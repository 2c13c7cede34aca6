/*
 * Sends command type 32 with the game id and a player id. Whatever the reply holds, an opened game
 * has its scene rebuilt through MissionLauncher, and the current games scene is refreshed.
 */
package app.gamesettings;

import app.battle.Game;
import app.battle.MissionLauncher;
import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
public class CancelRequest extends ServerCommand {
    protected final Game game;
    private final int playerId;

    public CancelRequest(Game game, int playerId) {
        super((byte) 32);
        this.game = game;
        this.sceneMode = 352;
        this.playerId = playerId;
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addLongChild(xmlRequestNode, (short) 13, this.game.gameId);
        addIntChild(xmlRequestNode, (short) 5, this.playerId);
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        if (this.game.isOpened()) {
            MissionLauncher.createSceneFromGame(this.game);
        }
        // The refresh runs whether or not the game is opened, and the method always reports
        // success.
        canvas.currentGamesScene.requestRefresh();
        return true;
    }
}
