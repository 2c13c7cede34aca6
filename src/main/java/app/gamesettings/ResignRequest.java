/*
 * Sends command type 4 for the player's game. Once any reply arrives, that player is marked
 * locally as occupying the seat, joined and no longer invited.
 */
package app.gamesettings;

import app.battle.CommandType;
import app.battle.GamePlayer;
import app.battle.Team;
import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
public class ResignRequest extends ServerCommand {
    private final GamePlayer player;
    private final Team team;

    public ResignRequest(GamePlayer gamePlayer, Team team) {
        super((byte) 4);
        this.sceneMode = 330;
        this.team = team;
        this.player = gamePlayer;
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addLongChild(xmlRequestNode, (short) 13, this.player.game.gameId);
        // With a team, only its key is sent under tag 248. Without one, the player's race ordinal
        // goes under tag 179, plus the player number when it is 0 or more, so a negative number is
        // left out.
        if (this.team != null) {
            addIntChild(xmlRequestNode, (short) 248, this.team.getKey());
        } else {
            addIntChild(xmlRequestNode, (short) 179, this.player.race.ordinal());
            if (this.player.playerNumber >= 0) {
                addIntChild(xmlRequestNode, (short) 143, this.player.playerNumber);
            }
        }
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        this.player.seat = GamePlayer.SlotType.OCCUPIED;
        this.player.state = CommandType.PlayerType.JOINED;
        this.player.invited = false;
        return true;
    }
}
