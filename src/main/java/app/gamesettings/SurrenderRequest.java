/*
 * Sends command type 8 with the game id and the chosen value under tag 115. After any reply, an
 * opened game has its scene rebuilt through MissionLauncher, and the current games scene is
 * refreshed.
 */
package app.gamesettings;

import app.battle.Game;
import app.battle.MissionLauncher;
import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
public class SurrenderRequest extends ServerCommand {
    protected final Game game;
    private final int choice;

    public SurrenderRequest(Game game, int choice) {
        super((byte) 8);
        this.game = game;
        this.sceneMode = 347;
        this.choice = choice;
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addLongChild(xmlRequestNode, (short) 13, this.game.gameId);
        addIntChild(xmlRequestNode, (short) 115, this.choice);
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        if (this.game.isOpened()) {
            MissionLauncher.createSceneFromGame(this.game);
        }
        canvas.currentGamesScene.requestRefresh();
        // Always reports success; the reply body is not read.
        return true;
    }
}
