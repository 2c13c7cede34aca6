/*
 * Sends the same move list as MovesRequest, but as command type 91 with an added move count under
 * tag 224. Any reply counts as success without being read, so none of MovesRequest's reply
 * handling or local cleanup runs.
 */
package app.gamesettings;

import java.util.ArrayList;

import action.Action;
import app.battle.Game;
import protocol.Request;
import protocol.RequestNode;
public class SubmitMovesRequest extends MovesRequest {
    public static int total;
    public static int version2 = 1;
    protected int moveCount;

    public SubmitMovesRequest(Game game, ArrayList<Action> actions, int moveCount) {
        // The byte constructor leaves game and actions unset, so they are filled here before any
        // payload is built.
        super((byte) 91);
        this.sceneMode = 110;
        this.game = game;
        this.actions = new ArrayList<Action>(actions);
        this.moveCount = moveCount;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(request);
        addLongChild(xmlRequestNode, (short) 13, this.game.gameId);
        addIntChild(xmlRequestNode, (short) 63, this.game.round);
        addIntChild(xmlRequestNode, (short) 224, this.moveCount);
        xmlRequestNode.addChild(this.buildMoveList());
        return request;
    }

    @Override
    public boolean hasPayload() {
        return true;
    }
}
