/*
 * Sends command 59 with the game id under tag 13 and, when the shared reply parsing reports
 * success, undoes the last turn on that game.
 */
package app.request;

import app.battle.Game;
import protocol.Request;

public class ReleaseRequest extends ShopRequest {
    private final Game target;

    public ReleaseRequest(Game game) {
        super((byte) 59);
        target = game;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        addLongChild(addRootNode(request), (short) 13, target.gameId);
        return request;
    }

    @Override
    public boolean hasPayload() {
        boolean result = super.hasPayload();

        if (succeeded) {
            target.undoTurn();
        }
        return result;
    }
}
