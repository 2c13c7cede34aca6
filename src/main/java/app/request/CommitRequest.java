/*
 * Sends command 85 through the shared shop exchange and, when the server reports success, calls
 * availableRaces on the game it was given.
 */
package app.request;

import app.battle.Game;

public class CommitRequest extends ShopRequest {
    private final Game target;

    public CommitRequest(Game game) {
        super((byte) 85);
        target = game;
    }

    @Override
    public boolean hasPayload() {
        boolean result = super.hasPayload();

        if (succeeded) {
            target.availableRaces();
        }
        return result;
    }
}
