/*
 * Sends command type 83 with the game id, a player number under tag 143 and the extra value under
 * tag 5. The reply body is not read: handling only rebuilds the scene of an opened game and
 * refreshes the current games scene.
 */
package app.gamesettings;

import app.battle.Game;
import app.battle.MissionLauncher;
import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
public class ExitGameRequest extends ServerCommand {
    protected final Game game;
    private final int playerNumber;
    private final int extra;

    /**
     * Unlike most commands in this package, no sceneMode is assigned here, so the inherited value
     * stays.
     */
    public ExitGameRequest(Game game, int playerNumber, int extra) {
        super((byte) 83);
        this.game = game;
        this.playerNumber = playerNumber;
        this.extra = extra;
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addLongChild(xmlRequestNode, (short) 13, this.game.gameId);
        addIntChild(xmlRequestNode, (short) 143, this.playerNumber);
        addIntChild(xmlRequestNode, (short) 5, this.extra);
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        if (this.game.isOpened()) {
            MissionLauncher.createSceneFromGame(this.game);
        }
        canvas.currentGamesScene.requestRefresh();
        return true;
    }
}
