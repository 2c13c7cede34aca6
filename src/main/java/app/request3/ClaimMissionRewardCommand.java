/*
 * Sends command 71 with the mission's game id, plus its level id for tutorial games. On a matching
 * response it updates the logged player's state in place and asks the current games scene to
 * refresh.
 */
package app.request3;

import app.battle.Availability;
import app.battle.Game;
import app.battle.GamePlayer;
import app.network.requests.GameListResponse;
import app.request.ShopRequest;
import protocol.Request;
import protocol.RequestNode;
/**
 * Marks the player of a mission as {@link Availability#CLAIMED} and reads the resulting visibility back.
 */
public class ClaimMissionRewardCommand extends ShopRequest {
    public final Game mission;

    public ClaimMissionRewardCommand(Game mission) {
        super((byte) 71);
        this.mission = mission;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode rootNode = addRootNode(request);
        setLongParam(rootNode, (short) 13, mission.gameId);
        if (mission.isTutorialGame()) {
            // The level id is narrowed to int by the cast; other games send only the game id.
            setIntParam(rootNode, (short) 366, (int) mission.mission.levelId);
        }


        return request;
    }

    @Override
    public boolean hasPayload() {
        // The base-class response checks run first; when they fail, the player is left unchanged.
        if (!super.hasPayload()) {
            return false;
        }
        xmlParser.setData(responseBody);
        if (xmlParser.skipToTagAt((short) 6, 2)) {
            GamePlayer p = mission.getLoggedPlayer();
            p.availability = Availability.CLAIMED;
            p.visibility = GameListResponse.readPosition(xmlParser);
            canvas.currentGamesScene.requestRefresh();
            return true;
        }
        return false;
    }
}
