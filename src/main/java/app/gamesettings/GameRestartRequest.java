/*
 * Sends command type 6 with the game id and the given player's number. If the game is still
 * waiting for players, the reply is ignored and the player's seat is reset locally to an open,
 * empty, uninvited slot with no player. Otherwise the game element in the reply is read into the
 * Game, and an opened game is reloaded.
 */
package app.gamesettings;

import app.battle.CommandType;
import app.battle.Game;
import app.battle.GamePlayer;
import app.command.ServerCommand;
import app.replay.SceneView;
import protocol.Request;
import protocol.RequestNode;
public class GameRestartRequest
        extends ServerCommand {
    private final Game game;
    private final GamePlayer player;

    public GameRestartRequest(GamePlayer gamePlayer) {
        super((byte) 6);
        this.sceneMode = 331;
        this.game = gamePlayer.game;
        this.player = gamePlayer;
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addLongChild(xmlRequestNode, (short) 13, this.game.gameId);
        addIntChild(xmlRequestNode, (short) 143, this.player.playerNumber);
        return xmlRequest;
    }

    /**
     * Returns false when the reply lacks tag 59 or SceneView cannot read the game from it.
     */
    public boolean checkGameState() {
        this.xmlParser.setData(this.responseBody);
        if (!this.xmlParser.skipToTag((short) 59)) {
            return false;
        }
        return SceneView.readGame(this.xmlParser, this.game);
    }

    @Override
    public boolean hasPayload() {
        if (this.game.isWaitingForPlayers()) {
            this.player.seat = GamePlayer.SlotType.OPEN;
            this.player.state = CommandType.PlayerType.EMPTY;
            this.player.invited = false;
            this.player.player = null;
            return true;
        }
        // A failed read returns false here, so a reload only ever follows a successful read.
        if (!this.checkGameState()) {
            return false;
        }
        if (this.game.isOpened()) {
            this.game.reload();
        }
        return true;
    }
}
