/*
 * Sends command type 3 with the game's id, then reads the game element from the reply back into
 * the same Game object. If that read succeeds, MissionLauncher builds the game's scene; if it
 * fails, the current games scene is only refreshed.
 */
package app.gamesettings;

import app.battle.Game;
import app.battle.MissionLauncher;
import app.command.ServerCommand;
import app.replay.SceneView;
import protocol.Request;
public class AcceptRequest
        extends ServerCommand {
    private final Game game;

    public AcceptRequest(Game game) {
        super((byte) 3);
        this.sceneMode = 341;
        this.game = game;
    }

    private void refreshScene() {
        canvas.currentGamesScene.requestRefresh();
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        addLongChild(addRootNode(xmlRequest), (short) 13, this.game.gameId);
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        this.xmlParser.setData(this.responseBody);
        if (!this.xmlParser.skipToTag((short) 59)) {
            return false;
        }
        boolean gameRead = SceneView.readGame(this.xmlParser, this.game);
        if (gameRead) {
            // The state change must come before createSceneFromGame, so the scene is built from a
            // game already marked PLAYING.
            if (this.game.isWaitingForPlayers()) {
                this.game.state = Game.GameState.PLAYING;
            }
            MissionLauncher.createSceneFromGame(this.game);
        } else {
            this.refreshScene();
        }
        return gameRead;
    }
}
