package app.request;

import app.battle.Game;

public class ReleaseRequest extends ShopRequest {
    private final Game target;

    public ReleaseRequest(Game game) {
        super((byte) 59);
        target = game;
    }

    @Override
    public boolean hasPayload() {
        boolean result = super.hasPayload();

        // The local turn is undone only after the server confirms success.
        if (succeeded) {
            target.undoTurn();
        }
        return result;
    }
}
