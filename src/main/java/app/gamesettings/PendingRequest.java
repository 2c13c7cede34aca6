/*
 * Sends command type 86 with the player's game id, player number and current seat code, and treats
 * any reply as success without reading it.
 */
package app.gamesettings;

import app.battle.GamePlayer;
import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
public class PendingRequest extends ServerCommand {
    private final GamePlayer player;

    public PendingRequest(GamePlayer gamePlayer) {
        super((byte) 86);
        this.player = gamePlayer;
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addLongChild(xmlRequestNode, (short) 13, this.player.game.gameId);
        addIntChild(xmlRequestNode, (short) 143, this.player.playerNumber);
        // The seat code is read when the payload is built, so it is the seat at send time that
        // goes out, not the seat at construction.
        addIntChild(xmlRequestNode, (short) 46, this.player.seat.getCode());
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        return true;
    }
}
