/*
 * Sends command type 66 with the game id and lets ShopRequest handle the reply first. Only when
 * that succeeds is the game marked as no longer joined and the current games scene refreshed.
 */
package app.gamesettings;

import app.battle.Game;
import app.request.ShopRequest;
import protocol.Request;
public class LeaveGameRequest
        extends ShopRequest {
    private final Game game;

    public LeaveGameRequest(Game game) {
        super((byte) 66);
        this.game = game;
        this.sceneMode = 340;
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        addLongChild(addRootNode(xmlRequest), (short) 13, this.game.gameId);
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        boolean success = super.hasPayload();
        if (!success) {
            return false;
        }
        if (success) {
            this.game.joined = false;
        }
        // A failed reply returns before this point, so it causes no refresh.
        canvas.currentGamesScene.requestRefresh();
        return success;
    }
}
